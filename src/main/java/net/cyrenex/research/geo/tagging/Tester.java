/*
 * Holds standalone experiments, one of which main picks through a fixed switch: printing a page's
 * DOM structure with boilerpipe or jsoup, trying the entity classifier, summarising a stats file,
 * measuring extracted text of database pages, collecting distinct words from a column of a file,
 * and a default pipeline that tags locations in a saved HTML page. Only the database experiment
 * uses the static connection, which initialize opens and dispose closes; the others work on local
 * files or in-memory strings.
 */
package net.cyrenex.research.geo.tagging;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextBlock;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.cyrenex.research.geo.tagging.taggers.BaseTagger;
import net.cyrenex.research.geo.tagging.taggers.NearestTagger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Tester {
	/**
	 * Read once when the class loads, from the dbpedia.url system property with a built-in
	 * default, so the property must be set before Tester is first touched.
	 */
	private static String jdbcURL = System.getProperty("dbpedia.url", "jdbc:postgresql://203.0.113.5:5432/dbpedia");
	private static String username = "USERNAME";
	private static String password = "PASSWORD";
	
	/**
	 * Shared by initialize, dispose and playWithOverflow; null means no connection is open.
	 */
	private static Connection connection = null;

	/**
	 * The field is reset to null even when close fails, so a later initialize always opens a new
	 * connection.
	 */
	public static void dispose() {
		if(connection != null) {
			try{
				connection.close();
			} catch(SQLException e) {}
			connection = null;
		}
	}
	
	/**
	 * Loads the PostgreSQL driver and opens the shared connection with autocommit on; any failure
	 * prints the trace and ends the whole JVM with status -1 instead of returning.
	 */
	public static void initialize() {
		try {
			// Register the JDBC driver for PostgreSQL.
			Class.forName("org.postgresql.Driver");
			
			// Open a connection to the database.
			connection = DriverManager.getConnection(jdbcURL, username, password);
			connection.setAutoCommit(true);
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Splitting on both tags leaves untagged text at even indices and tagged text at odd ones,
	 * e.g. "in <LOCATION>Paris</LOCATION> now" gives ["in ", "Paris", " now"] and returns
	 * ["Paris"]; a leading tag yields an empty piece 0, so the parity still holds.
	 */
	public static List<String> getLocations(String annotatedTweet) {
		String[] pieces = annotatedTweet.split("<LOCATION>|</LOCATION>");
		List<String> ret = new ArrayList<String>();
		for(int i=1;i<pieces.length;i+=2) {
			ret.add(pieces[i]);
		}
		return ret;
	}
	
	/**
	 * No extractor is run on the parsed document, so every text block is printed with its index,
	 * indented by its tag level.
	 */
	private static void playWithDOM() {
		String html = edu.stanford.nlp.io.IOUtils.slurpFileNoExceptions("data/helioid/8870_13018.html");
		Reader reader = new StringReader(html);
		InputSource is = new InputSource(reader);
		BoilerpipeSAXInput input = null;
		TextDocument td;
		try {
			input = new BoilerpipeSAXInput(is);
			td = input.getTextDocument();
			for(int i=0; i<td.getTextBlocks().size();i++) {
				TextBlock tb = td.getTextBlocks().get(i);
				System.out.println(i+": "+StringUtils.repeat(' ', tb.getTagLevel())+"("+tb.getTagLevel()+") "+tb.getText());
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (BoilerpipeProcessingException e) {
			e.printStackTrace();
		}
		
	}
	
	private static void playWithDOMWithJsoup() {
		String html = edu.stanford.nlp.io.IOUtils.slurpFileNoExceptions("data/helioid/8870_13018.html");
		Document doc = Jsoup.parse(html);
		dfsJsoup(doc, 0);
	}
	/**
	 * Depth-first walk that prints each node's depth, that many spaces, then a root marker, tag
	 * name, text or class name; only the document and elements are descended into.
	 */
	private static void dfsJsoup(Node node, int level) {
		if(node == null)
			return;
		
		System.out.print(level+". "+StringUtils.repeat(' ', level));
		if(node instanceof Document) {
			System.out.println("root");
			for(Node child : node.childNodes()) {
				dfsJsoup(child, level+1);
			}
		} else if(node instanceof Element) {
			System.out.println(((Element)node).tagName());
			for(Node child : node.childNodes()) {
				dfsJsoup(child, level+1);
			}
		} else if(node instanceof TextNode) {
			System.out.println(((TextNode)node).text());
		} 
		else {
			System.out.println(node.getClass().getName());
		}
	}
	
	/**
	 * Classifies each string alone and then all of them joined into one string, to compare the
	 * inline tags the classifier gives in each case.
	 */
	private static void playWithNER() {
		String[] sents = {"Los Angeles", "This is John Smith.", "10145, 103 Street"};
		for(String s : sents) {
			System.out.println(BaseTagger.classifier.classifyWithInlineXML(s));
		}
		String text = StringUtils.join(sents);
		System.out.println(BaseTagger.classifier.classifyWithInlineXML(text));
	}
	
	/**
	 * Expects the stats file as blocks: a header line whose second space-separated field is the
	 * token count, tab-separated feature rows, a rank line, then three more lines before the next
	 * block's first row; scanning starts at index 2, so index 1 is the first header.
	 */
	private static void playWithIncorrectStats() {
		System.out.println("incorrect stats...");
		String content = IOUtils.slurpFileNoExceptions("stats-semi.txt");
		String[] lines = content.split("\n");
		
		int notFound = 0, total = 0;
		Integer rank, tokens;
		int number = 0;
		
		int i = 2;
		while(i<lines.length) {
			int j=i;
			// j stops at the first line without a tab, which is read as the block's rank.
			while(j<lines.length && lines[j].contains("\t"))
				j++;
			
			rank = Integer.parseInt(lines[j]);
			// A negative rank counts as not found, and that block's rows are not printed.
			if(rank >= 0) {
				
				System.out.println(++number);
				tokens = Integer.parseInt(lines[i-1].split(" ")[1]);
				while(i<j) {
					if(lines[i].contains("\tnull\t")) {
						i++;
						continue;
					}
						
					String[] features = lines[i].split("\t");
					// Divides the first feature by the token count and rounds up to two decimals,
					// e.g. 7 with 30 tokens gives ceil(23.33) / 100 = 0.24.
					double dist = Math.ceil(Integer.parseInt(features[0])*100.0/tokens)/100;
					
					
					System.out.println(dist+"\t"+lines[i]);
					i++;
				}
				System.out.println();
			} else {
				notFound++;
			}
			
			// Steps over the rank line and the three lines after it, onto the next block's first
			// feature row.
			i = j + 4;
			total++;
		}
		
		System.out.println("Not found: "+notFound+" / "+total);
	}
	
	/**
	 * Opens the connection only if none is open, prints each matching page's URL, raw HTML length
	 * and extracted text length, and disposes the shared connection in finally, so each call ends
	 * with no connection open.
	 */
	public void playWithOverflow(String keyword) {
		String sql = "SELECT url, html FROM pages WHERE keyword = ?";
		
		if(connection == null)
			initialize();
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(sql);
			ps.setString(1, keyword);
			rs = ps.executeQuery();
			while(rs.next()) {
				System.out.println(rs.getString(1));
				String html = rs.getString(2);
				System.out.println(html.length());
				
				// extractFullText returns an empty string when parsing fails, which shows here as
				// length 0.
				String fullText = TaggingUtils.extractFullText(html);
				System.out.println(fullText.length());
				System.out.println();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException e) {}
			}
			
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException e) {}
			}
			
			dispose();
		}
	}
	
	/**
	 * Keeps the second field of every line with exactly four whitespace-separated fields,
	 * deduplicated by the set, and writes one per line; the HashSet gives no set output order.
	 */
	private static void splitBridgeWords(String src, String tar) {
		BufferedReader br = null;
		PrintWriter pw = null;
		BufferedWriter bw = null;
		
		String line = null;
		
		Set<String> set = new HashSet<String>();
		
		try {
			br = new BufferedReader(new FileReader(src));
			bw = new BufferedWriter(new FileWriter(tar));
			pw = new PrintWriter(bw);
			
			while((line = br.readLine()) != null) {
				String[] parts = line.split("\\s+");
				if(parts.length!=4)
					continue;
				set.add(parts[1]);
			}
			
			for(String word : set) {
				pw.println(word);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if(bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
			if(pw != null)
				pw.close();
		}
		
	}
	
	public static void main(String[] args) {
		// The hard-coded value selects the experiment; a value without its own case runs the
		// default location-tagging pipeline.
		int choice = 7;
		switch(choice) {
		case 1:
			System.out.println("contains whole: "+TaggingUtils.containsWhole("abcd", Arrays.asList("abc")));
			System.out.println("toponym matches: "+NearestTagger.toponymsMatch(Arrays.asList("Abbeville", "South Carolina"), 
					Arrays.asList("Abbeville County", "South Carolina", "United States")));
			break;
		case 2:
			playWithDOM();
			break;
		case 3:
			playWithDOMWithJsoup();
			break;
		case 4:
			playWithNER();
			break;
		case 5:
			playWithIncorrectStats();
			break;
		case 6:
			Tester tester = new Tester();
			tester.playWithOverflow("Jane Doe");
			break;
		case 7:
			splitBridgeWords("bridge_words.temp", "bridge_words.txt");
			break;
		default:
			String filename = "data/helioid/8870_13018.html";
			String html = edu.stanford.nlp.io.IOUtils.slurpFileNoExceptions(filename);
			String entity = "Selfridge Public School";
			
			Reader reader = new StringReader(html);
			InputSource is = new InputSource(reader);
			try {
				// The title and each block are appended with a trailing "." so the classifier sees
				// sentence ends between blocks.
				TextDocument doc = new BoilerpipeSAXInput(is).getTextDocument();
				CommonExtractors.KEEP_EVERYTHING_EXTRACTOR.process(doc);
				StringBuilder sb = new StringBuilder();
				String title = doc.getTitle();
				if(title != null)
					sb.append(title+".");
				for(TextBlock tb : doc.getTextBlocks()) {
					sb.append(tb.getText()+".");
				}
				
				String serializedClassifier = "classifiers/english.all.3class.distsim.crf.ser.gz";
				AbstractSequenceClassifier<CoreLabel> classifier = CRFClassifier.getClassifierNoExceptions(serializedClassifier);
				String annotated = classifier.classifyWithInlineXML(sb.toString());
				System.out.println(annotated);
				
				List<String> locations = getLocations(annotated);
				for(String loc : locations)
					System.out.println(loc);
				Set<String> set = new HashSet<String>(locations);
				
				// Prints each block that contains the fixed entity name or any of the distinct
				// locations the classifier found.
				for(TextBlock tb : doc.getTextBlocks()) {
					boolean contains = tb.getText().contains(entity);
					for(String s : set) {
						if(tb.getText().contains(s)) {
							contains = true;
							break;
						}
					}
					if(contains) {
						System.out.println("BLOCK: "+tb.getText());
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
