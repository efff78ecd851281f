package net.cyrenex.research.geo.tagging;

import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * Static helpers for matching tagged place names against ground truth, turning HTML into plain
 * text and folding text to ASCII.
 */
public class TaggingUtils {
	/*
	 * Check whether any tag & ground truth pair matches.
	 */
	public static boolean taggingMatches(List<String> tagResult, Set<String> groundTruth) {
		// One matching pair is enough, and an empty tag list or ground-truth set gives false. With
		// equal lengths the truth is searched in the tag, so identical strings match.
		for(String tag : tagResult) {
			for(String truth : groundTruth) {
				/*
				 * the shorter of the two is searched as a whole word in the longer one.
				 */
				if( tag.length() >= truth.length() && containsWhole(tag, Arrays.asList(truth)) || 
					tag.length() <  truth.length() && containsWhole(truth, Arrays.asList(tag))) 
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Each token is quoted, so characters such as '.' or '(' are taken literally. "New York City"
	 * contains "York", but "abcd" does not contain "abc", since \b needs a boundary after 'c'. An
	 * empty collection builds \b()\b, which matches at any word boundary.
	 */
	public static boolean containsWhole(String fullText, Collection<String> tokens) {
		List<String> quoted = new ArrayList<>();
		for(String token : tokens)
			quoted.add(Pattern.quote(token));
		String patternString = "\\b(" + StringUtils.join(quoted, "|") + ")\\b";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(fullText);
	
		return matcher.find();
	}
	
	/**
	 * Turns "Paris (Texas)" into "Paris Texas". It keeps the text before the space preceding '('
	 * and the text inside the brackets, and drops anything after ')'. Expects '(' after position 0
	 * and a ')' after it. Input without '(' comes back unchanged.
	 */
	public static String extractBrackets(String keyword) {
		int left = keyword.indexOf('(');
		if(left < 0 || left >= keyword.length()) {
			return keyword;
		}
		int right = keyword.indexOf(')');
		return keyword.substring(0, left-1) + " " + keyword.substring(left+1, right);
	}
	
	/*
	 * Separate labels by ", " to get candidates that are akin to ground truth.
	 */
	public static List<String> separateToponym(String str) {
		List<String> result = new ArrayList<>();
		// Splits on ", ", ";", " (" and ")". "Abbeville (South Carolina), USA" gives [Abbeville,
		// South Carolina, USA]; the empty piece between ")" and ", " is dropped by the length
		// check.
		for(String s : str.split(", |;| \\(|\\)")) 
			if(s!=null && s.length()>0) 
				result.add(s);
		return result;
	}
	
	
	/**
	 * Extracts the title and the text content of an HTML page.
	 */
	public static String extractFullText(String html) {
		// Any parsing failure yields "", the same as a page with no text. A null title is printed
		// as "null".
		Reader reader = new StringReader(html);
		InputSource is = new InputSource(reader);
		BoilerpipeSAXInput input = null;
		TextDocument doc = null;
		
		try {
			input = new BoilerpipeSAXInput(is);
			doc = input.getTextDocument();
			// Marks every block as content, so getContent returns all page text, not just the main
			// article.
			CommonExtractors.KEEP_EVERYTHING_EXTRACTOR.process(doc);
			return doc.getTitle() + ". " + doc.getContent();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
			doc = null;
			input = null;
		}
	}
	
	/**
	 * @param text
	 * @param original
	 * @param entityIndex
	 * @return true if text[entityIndex:entityIndex+len(original)] is a complete word (not just substring) in text.
	 */
	public static boolean matchWhole(String text, String original, int entityIndex) {
		// match entity in full text.
		// using exact word match
		// position not at beginning, but previous char not letter
		if(entityIndex != 0 && Character.isLetter(text.charAt(entityIndex-1))) {
			return false;
		}	
			
		// position not at end, but following char not letter
		if(entityIndex+original.length() != text.length() && Character.isLetter(text.charAt(entityIndex + original.length()))) {
			return false;
		}
	
		// Only letters block a match here, so a digit or underscore next to the span still counts
		// as a whole word, unlike \b in containsWhole.
		return true;
	}
	
	/**
	 * @param entity entity name
	 * @return all token elements of an entity name. treated as a set.
	 */
	public static List<String> separateNameTokens(String entity) {
			List<String> nameTokens = new ArrayList<String>();
			// The brackets make this a character class, so each whitespace, '+', '_', ',' or ';'
			// splits. "New_York, NY" gives [New, York, NY]. Duplicates are kept.
			for(String s : entity.split("[\\s+_,;]")) 
				if(s!=null && s.length()>0) 
					nameTokens.add(s);
			return nameTokens;		
	}
	
	/* gap between two intervals; 0 if they overlap */
	public static int intervalDistance(Integer start1, Integer end1, Integer start2, Integer end2) {
		// (1,3) and (5,8) give 5-3 = 2. Touching intervals (1,3) and (3,5) give 0.
		int minEnd = Math.min(end1, end2);
		int maxStart = Math.max(start1, start2);
		return minEnd >= maxStart ? 0 : maxStart-minEnd;
	}
	
	/**
	 * Case-insensitive. A part counts if it starts a word in the entity, even as a prefix, so
	 * "york" is found in "north yorkshire".
	 */
	public static boolean isInEntity(String entity, String topoStr) {
		List<String> parts = separateToponym(topoStr);
		entity = entity.toLowerCase();
		
		for(String part : parts) {
			part = part.toLowerCase();
			
			// search all mentions of that part
			int i = entity.indexOf(part);
			while(i >= 0 && i < entity.length()) {
				if(i == 0 || !Character.isLetter(entity.charAt(i-1)))
					return true;
				// Parts are never empty, so i always moves forward and the loop ends.
				i = entity.indexOf(part, i+part.length());
			}
			
		}
		return false;
	}

	/**
	 * The list must hold at least one element. ", " goes between items only.
	 */
	public static String concat(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i+1 < list.size(); i++) {
			sb.append(list.get(i));
			sb.append(", ");
		}
		sb.append(list.get(list.size()-1));
		
		return sb.toString();
	}
	
	public static void addToMap(Map<String, Integer> map, String key, Integer value) {
		if(!map.containsKey(key))
			map.put(key, value);
		else
			map.put(key, value+map.get(key));
	}
	
	public static String joinLabels(List<CoreLabel> labels) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0;i<labels.size();i++) {
			sb.append(labels.get(i).word());
			if(i+1<labels.size())
				sb.append(' ');
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param se1
	 * @param se2
	 * @return -1 if se1 comes before se2 (by start, then end); 1 if it comes after; 0 if both are equal.
	 */
	public static int compareInterval(SimpleEntry<Integer, Integer> se1, SimpleEntry<Integer, Integer> se2) {
		if(se1.getKey() < se2.getKey() || (se1.getKey().equals(se2.getKey()) && se1.getValue() < se2.getValue()))
			return -1;
		else if(se2.getKey() < se1.getKey() || (se1.getKey().equals(se2.getKey()) && se2.getValue() < se1.getValue()))
			return 1;
		else
			return 0;
	}
	
	/*
	 * fetch web in ASCII code
	 */
	public static String fetchAsciiHTML(final String urlStr) {
        // Gives null on a malformed URL or any I/O failure. Connecting may take up to 5 s and each
        // read up to 20 s. Bytes are decoded with the platform default charset, and NUL characters
        // are removed before folding.
        URL url;
        try {
            url = new URL(urlStr);
        } catch(MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        InputStream is = null;

        try {
            URLConnection con = url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(20000);
            is = con.getInputStream();
            
            byte[] byteChunk = new byte[4096];
            int n;

            while ( (n = is.read(byteChunk)) > 0 ) {
                buff.write(byteChunk, 0, n);
            }
            
            String content = new String(buff.toByteArray()).replaceAll("\0", "");
            return toASCII(content);
        }
        catch (IOException e) {
            System.err.printf ("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());  
            return null;
        }
        finally {
            if (is != null) { try { is.close(); } catch (IOException e) { e.printStackTrace(); } }
            if (buff != null) { try { buff.close(); } catch (IOException e) { } }
        }
    }
	
	/**
	 * NFKD splits "ü" into "u" plus a combining mark, which the regex removes, so "Zürich" becomes
	 * "Zurich". Characters with no ASCII decomposition become '?' when encoded, so "Straße"
	 * becomes "Stra?e".
	 */
	public static String toASCII(String s) {
		String regex = "[\\p{InCombiningDiacriticalMarks}]+";
		String s1 = Normalizer.normalize(s, Form.NFKD);
		
		try {
			String s2 = new String(s1.replaceAll(regex, "").getBytes("ascii"), "ascii");
			return s2;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
	}
}
