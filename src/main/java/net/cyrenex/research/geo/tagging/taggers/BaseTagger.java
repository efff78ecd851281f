/*
 * Geotags web pages by turning HTML into text blocks and looking up place names through a GeoNames
 * search, with a shared in-memory and database cache. Sentences tagged by the Stanford classifier
 * are scanned by annotate for spans that match a target name and for LOCATION spans; sequentialize
 * flattens them and distanceInvertedLists measures how far apart the two kinds of span lie. extend
 * resolves a tag through the acronym table and search, then picks the candidate whose other name
 * parts carry the most weight in a caller's word vector. calcGroundTruthStats and
 * displayGroundTruthStats collect and write out position and distance figures, and the counters
 * feed precision, recall and F-measure.
 */
package net.cyrenex.research.geo.tagging.taggers;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextBlock;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.StringUtils;
import edu.stanford.nlp.util.Triple;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cyrenex.research.geo.tagging.ITagger;
import net.cyrenex.research.geo.tagging.SimpleToponym;
import net.cyrenex.research.geo.tagging.TaggingUtils;
import net.cyrenex.research.geo.tagging.Timer;
import net.cyrenex.research.geo.tagging.ToponymResolver;
import net.cyrenex.research.geo.tagging.database.GeoNamesConverter;

import org.geonames.InsufficientStyleException;
import org.geonames.Style;
import org.geonames.Toponym;
import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @className：BaseTagger
 * @description：API for taggers
 *
 */
public abstract class BaseTagger implements ITagger {

	/**
	 * Resolver handed to callers through the getter and setter; a new one is built per instance.
	 */
	protected ToponymResolver tr;

	/**
	 * Number of top-scored search results always kept by search; the lowest-ranked of them may
	 * still be followed by ties.
	 */
	public static final int CANDIDATE_LIMIT = 5;

	private String taggerName;

	public static final String CACHE_PATH = "geonames.dat";
	public static final String PAGE_OBJECTS_PATH = "pages.dat";
	public static final String URL_PATH = "urls.dat";

	protected static final String serializedClassifier = "classifiers/english.all.3class.distsim.crf.ser.gz";

	/**
	 * Loaded once when the class initialises and shared by every tagger.
	 */
	public static final AbstractSequenceClassifier<CoreLabel> classifier = CRFClassifier.getClassifierNoExceptions(serializedClassifier);

	protected TextDocument doc;
	protected List<String> contents;
	protected Set<String> gtSet;
	/**
	 * Ten buckets, one per tenth of a page, holding summed per-page fractions of ground-truth hits
	 * that fell into that tenth.
	 */
	protected double[] stats;
	protected List<Integer> charDist;
	protected List<Double> avCharDist;
	protected List<Integer> tokenDist;

	/**
	 * Static, so every instance shares one query-to-candidates map; it is filled from the database
	 * by the first constructor and grows through addToCache.
	 */
	private static Map<String, List<SimpleToponym>> cache;
	/**
	 * Maps each alias read from us-states.txt to the name in the first column of its line.
	 */
	protected Map<String, String> acronym;
	private int resolvedAcronyms;
	private int totalTests, correctTests, incorrectTests;
	private String url;
	private String filename;

	public static final int GEONAMES_LIMIT = 5;
	public static final float GEONAMES_THRESHOLD = 0.8f;

	public BaseTagger(String name){
		tr = new ToponymResolver();
		stats = new double[10];
		charDist = new ArrayList<Integer>();
		avCharDist = new ArrayList<Double>();
		tokenDist = new ArrayList<Integer>();
		acronym = new HashMap<String, String>();
		taggerName = name;
		WebService.setUserName("YOUR_GEONAMES_USERNAME");
		if(System.getProperty("geonames.server")!=null)
			WebService.setGeoNamesServer(System.getProperty("geonames.server"));
		// The database load happens only for the first tagger built; later instances reuse the
		// loaded map.
		if(cache==null){
			Timer timer = new Timer();
			timer.startTimer();
			cache = loadGeoNamesFromDB();
			System.out.println("load geonames: " + timer.endTimer() + " seconds.");
		}
		loadAcronyms();
	}

	private Map<String, List<SimpleToponym>> loadGeoNamesFromDB() {
		GeoNamesConverter converter = new GeoNamesConverter();
		try {
			return converter.loadAll();
		} finally {
			converter.closeConnection();
		}
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public double getPrecision(){
		// Fraction of answered tests that were correct; tests with no answer count only against
		// recall.
		return correctTests * 1.0 / (correctTests + incorrectTests);
	}

	public double getRecall(){
		return correctTests *  1.0 / totalTests;
	}

	public double getFMeasure(){
		double p = getPrecision(), r = getRecall();
		// Harmonic mean of precision and recall, e.g. p = 0.8 and r = 0.5 give 0.8 / 1.3 ≈ 0.615.
		return 2*p*r / (p+r);
	}

	@Override
	public String getTestingResults(){
		return String.format("Total test: %d, Correct Answers: %d, Incorrect Answers: %d\n"
				+ "Precision: %f, Recall: %f, F-Measure: %f", totalTests, correctTests, incorrectTests,
				getPrecision(), getRecall(), getFMeasure());
	}

	public int getTotalTests() {
		return totalTests;
	}

	public void setTotalTests(int totalTests) {
		this.totalTests = totalTests;
	}

	public int getCorrectTests() {
		return correctTests;
	}

	public void setCorrectTests(int correctTests) {
		this.correctTests = correctTests;
	}

	public int getIncorrectTests() {
		return incorrectTests;
	}

	public void setIncorrectTests(int incorrectTests) {
		this.incorrectTests = incorrectTests;
	}

	private void loadAcronyms(){
		BufferedReader br = null;
		try {
			br = IOUtils.getBufferedFileReader("us-states.txt");
			String line;
			// Lines are tab-separated: column 0 is the full name and every later column is an
			// alias mapped to it. A read error is printed and leaves whatever was read so far.
			while((line = br.readLine())!=null){
				String[] parts = line.split("\t");
				for(int i=1;i<parts.length;i++)
					acronym.put(parts[i], parts[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			IOUtils.closeIgnoringExceptions(br);
		}
	}

	public int getResolvedAcronyms() {
		return resolvedAcronyms;
	}

	public void setResolvedAcronyms(int resolvedAcronyms) {
		this.resolvedAcronyms = resolvedAcronyms;
	}

	public void setGroundTruth(Set<String> gtSet){
		this.gtSet = gtSet;
	}

	/**
	 * Returns null on any read or class-loading failure, so callers must check the result.
	 */
	public static Object deserialize(String path){
		ObjectInputStream objIn = null;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(path);
			objIn = new ObjectInputStream(fileIn);
			return objIn.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finally{
			try {
				// Closing the object stream also closes the file stream beneath it, so the file
				// stream is closed on its own only when the object stream was never built.
				if(objIn!=null) objIn.close();
				else if(fileIn!=null) fileIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void serialize(Object source, String path){
		ObjectOutputStream objOut = null;
		try {
			objOut = new ObjectOutputStream(new FileOutputStream(path));
			objOut.writeObject(source);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			if(objOut!=null) try { objOut.close(); } catch (IOException e) {}
		}
	}

	public ToponymResolver getToponymResolver() {
		return tr;
	}

	public void setToponymResolver(ToponymResolver tr) {
		this.tr = tr;
	}

	public String getTaggerName(){
		return taggerName;
	}

	public void setTaggerName(String name){
		taggerName = name;
	}

	public List<String> getContents(){
		return contents;
	}

	public void setContents(List<String> contents){
		this.contents = contents;
	}

	public String geotag(String entity, String html){
		return "The geotagging method is not implemented.";
	}

	/**
	 * entities and toponyms have the same format
	 *
	 * sent1: (start1,end1) (start2, end2) ...
	 * sent2: (start1,end1) ...
	 */
	public static void annotate(List<List<CoreLabel>> sents, List<String> nameTokens,
			List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities,
			List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms){

		entities.clear();
		toponyms.clear();
		for(List<CoreLabel> sent : sents){
			List<AbstractMap.SimpleEntry<Integer, Integer>> entInSent = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
			for(int i=0;i<sent.size();i++){
				int j=-1;
				if((j=matchEntity(nameTokens, sent, i))>=0){
					entInSent.add(new AbstractMap.SimpleEntry<Integer, Integer>(i, j));
					// Setting i to the exclusive end and then incrementing also steps over the
					// token at the end index.
					i=j;
				}
			}
			List<AbstractMap.SimpleEntry<Integer, Integer>> topoInSent = new ArrayList<AbstractMap.SimpleEntry<Integer, Integer>>();
			for(int i=0;i<sent.size();i++){
				int j=-1;
				if((j=matchToponym(sent, i))>=0){
					topoInSent.add(new AbstractMap.SimpleEntry<Integer, Integer>(i, j));
					i=j;
				}
			}

			entities.add(entInSent);
			toponyms.add(topoInSent);
		}
	}

	/**
	 * A span starts only at a LOCATION token whose previous token is not capitalised, and runs
	 * through following LOCATION tokens and commas. For "in Paris , France ." starting at Paris,
	 * the loop stops at "." and returns its index, so a trailing comma can end up inside the span.
	 */
	protected static int matchToponym(List<CoreLabel> sent, int i) {
		if(!"LOCATION".equals(sent.get(i).get(CoreAnnotations.AnswerAnnotation.class)))
			return -1;
		if(i>0 && Character.isUpperCase(sent.get(i-1).word().charAt(0)))
			return -1;
		int j = i+1;
		for(;j<sent.size();j++){
			CoreLabel cl=sent.get(j);
			if(!"LOCATION".equals(cl.get(CoreAnnotations.AnswerAnnotation.class))
					&& !cl.word().trim().equals(","))
				break;
		}

		return j;
	}

	/**
	 * Matches the name tokens in order while skipping tokens without an ASCII letter before each
	 * name token, so "New , York" matches [New, York]. Returns the index just past the last
	 * matched token, or -1.
	 */
	protected static int matchEntity(List<String> nameTokens, List<CoreLabel> sent, int i) {
		if(!nameTokens.get(0).equals(sent.get(i).word()))
			return -1;
		int j=i;
		for(int k=0;k<nameTokens.size();k++){
			while(j<sent.size() && isPunctuation(sent.get(j).word()))
				j++;
			if((j>=sent.size()) || !nameTokens.get(k).equals(sent.get(j).word()))
				return -1;
			j++;
		}
		return j;
	}

	private static boolean isPunctuation(String word) {
		// Digits and symbols alike count as punctuation, since only ASCII letters make a word
		// non-punctuation.
		return !word.matches(".*[a-zA-Z]+.*");
	}

	protected static void fillContentStrings(List<String> list, List<TextBlock> blocks, boolean keepEverything){
		if (blocks == null)
			return;

		for (TextBlock block : blocks) {
			if(keepEverything || block.isContent())
				list.add(block.getText());
		}
	}

	/**
	 * The keep-everything extractor marks every block as content, so later filtering on isContent
	 * drops nothing.
	 */
	protected static TextDocument parseHTML(String html) throws BoilerpipeProcessingException, SAXException {
		Reader reader = new StringReader(html);
		InputSource is = new InputSource(reader);
		TextDocument doc = new BoilerpipeSAXInput(is).getTextDocument();

		CommonExtractors.KEEP_EVERYTHING_EXTRACTOR.process(doc);
		return doc;
	}

	public void displayGroundTruthStats(){
		double sum=0;
		// Normalises the summed buckets so the ten printed shares add up to 1; all-zero stats
		// print 0 for each.
		for(int i=0;i<10;i++) sum += stats[i];
		for(int i=0;i<10;i++)
			System.out.println(i*10 + "% - " + (i+1)*10 + "%: " + (sum<1e-6?0:stats[i]/sum));
		// Distances are sorted so each output file plots a rising curve with the rank as x.
		Collections.sort(charDist);
		Collections.sort(avCharDist);
		BufferedWriter bw = null;
		try{
			bw = new BufferedWriter(new FileWriter(getTaggerName() + "_plot_char_dist.txt"));
			bw.append("x,y\n");
			for(int i=0;i<charDist.size();i++)
				bw.append(i + "," + charDist.get(i) + "\n");
		}
		catch (IOException e1) {
			e1.printStackTrace(System.out);
		}
		finally{
			if(bw!=null) try {bw.close();	} catch (IOException e) { }
		}
		try{
			bw = new BufferedWriter(new FileWriter(getTaggerName() + "_plot_av_char_dist.txt"));
			bw.append("x,y\n");
			for(int i=0;i<avCharDist.size();i++)
				bw.append(i + "," + avCharDist.get(i) + "\n");
		}
		catch (IOException e1) {
			e1.printStackTrace(System.out);
		}
		finally{
			if(bw!=null) try {bw.close();	} catch (IOException e) { }
		}
	}

	protected void calcGroundTruthStats(String fullText, String entity, Set<String> gtSet){
		List<Integer> gtList = new ArrayList<Integer>();
		int[] count = new int[10];
		int total = 0;
		for(String s : gtSet){
			// Finds every non-overlapping occurrence of each ground-truth string. The bucket is
			// the tenth of the text the start falls in, e.g. position 57 in a 200-character text
			// gives 57*10/200 = 2.
			for(int i=fullText.indexOf(s);i>=0 && i<fullText.length();i=fullText.indexOf(s, i+s.length())){
				gtList.add(i);
				count[i*10/fullText.length()]++;
				total++;
				// An occurrence reaching the end of the text leaves nothing further to search.
				if(i+s.length()>=fullText.length())
					break;
			}
		}

		if(total>0){
			// Each page adds fractions summing to 1, so pages weigh equally regardless of how many
			// hits they have.
			for(int i=0;i<10;i++)
				stats[i] += (count[i]+0.0)/total;
		}

		Collections.sort(gtList);

		int distSum = 0;
		int entityCount = 0;
		for(int el=fullText.indexOf(entity);el>=0 && el<fullText.length(); el=fullText.indexOf(entity, el+entity.length())){
			// binary search for the last ground-truth position not after el
			int k = -1;
			int s=0, t=gtList.size()-1;
			while(s<=t){
				int md = (s+t)/2;
				if(gtList.get(md) <= el){
					k = md;
					s = md + 1;
				}
				else
					t = md - 1;
			}

			// Uses the nearer of the ground-truth positions just before and just after the entity;
			// an entity occurrence with no ground-truth position at or before it is not counted.
			if(k>=0){
				int dist = el - gtList.get(k);
				if(k+1<gtList.size() && gtList.get(k+1)-el < dist)
					dist = gtList.get(k+1)-el;
				charDist.add(dist);
				distSum += dist;
				entityCount++;
			}
		}

		if(entityCount>0)
			avCharDist.add(distSum*1.0/entityCount);
	}

	/**
	 * Leaves contents null when parsing fails, otherwise the title with a full stop followed by
	 * the text of every block.
	 */
	protected void init(String html){
		contents = null;

		try {
			doc = parseHTML(html);
		} catch (BoilerpipeProcessingException e) {
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		}

		contents = new ArrayList<String>();
		String title = doc.getTitle();

		if(title!=null)
			contents.add(title + ".");
		fillContentStrings(contents, doc.getTextBlocks(), true);
	}

	/**
	 * Appends a full stop after each string so block boundaries read as sentence ends to a
	 * tokenizer.
	 */
	protected static String combine(List<String> contents){
		StringBuilder sb = new StringBuilder();
		for(String s : contents){
			sb.append(s);
			sb.append('.');
		}
		return sb.toString();
	}

	/**
	 * Puts a space before each non-punctuation token only, so "Paris" "," "France" becomes "Paris,
	 * France".
	 */
	public static String labelsToString(List<CoreLabel> labels){
		StringBuilder sb = new StringBuilder();
		for(CoreLabel cl : labels){
			if(!StringUtils.isPunct(cl.word()))
				sb.append(' ');
			sb.append(cl.word());
		}
		return sb.toString().trim();
	}

	private static boolean notNullOrEmpty(String s){
		if(s!=null && s.length()>0)
			return true;
		else
			return false;
	}

	/**
	 * Builds "name, first-level admin, country", omitting the admin part for first-level divisions
	 * and independent countries and the country for the latter. The final substring removes the
	 * trailing ", ".
	 */
	public static String getCanonicalName(Toponym toponym){
		StringBuilder sb = new StringBuilder();
		sb.append(toponym.getName());
		sb.append(", ");

		try {
			if(!"ADM1".equals(toponym.getFeatureCode()) && !"PCLI".equals(toponym.getFeatureCode()) && notNullOrEmpty(toponym.getAdminName1())){
				sb.append(toponym.getAdminName1());
				sb.append(", ");
			}
		} catch (InsufficientStyleException e) { e.printStackTrace(); }
		if(!"PCLI".equals(toponym.getFeatureCode()) && toponym.getCountryName()!=null){
			sb.append(toponym.getCountryName());
			sb.append(", ");
		}

		return sb.substring(0, sb.length()-2);
	}

	/**
	 * True when the query equals one of the location's later parts but not its first, meaning the
	 * candidate is something inside the queried place rather than the place itself.
	 */
	private boolean isCoveredBy(String q, SimpleToponym toponym){
		String s = toponym.getLocation();
		List<String> parts = TaggingUtils.separateToponym(s);
		if(parts.size()==0)
			return false;
		if(q.equals(parts.get(0))) return false;

		for(int i=1;i<parts.size();i++){
			if(parts.get(i).equals(q)) return true;
		}

		return false;
	}

	private List<Pair<SimpleToponym, Double>> searchRelevant(String q, int maxRows) throws Exception{
		ToponymSearchCriteria searchCriteria = new ToponymSearchCriteria();
		searchCriteria.setQ(q);
		searchCriteria.setMaxRows(maxRows);

		WebService.setDefaultStyle(Style.FULL);
		ToponymSearchResult searchResult = WebService.search(searchCriteria);
		return assignScores(q, searchResult.getToponyms());
	}

	/**
	 * Scores each result, sorts best first, then removes candidates with no or zero population, a
	 * near-zero score, or a location covered by the query. Removing from the back keeps the
	 * indices of unvisited entries valid.
	 */
	private List<Pair<SimpleToponym, Double>> assignScores(String q, List<Toponym> result) throws InsufficientStyleException{
		List<Pair<SimpleToponym, Double>> resultWithScore = new ArrayList<Pair<SimpleToponym, Double>>();

		for(Toponym toponym : result){
			toponym.setStyle(Style.FULL);
			SimpleToponym simple = new SimpleToponym(toponym);
			double score = calcRelevancy(q, simple.getLocation());
			resultWithScore.add(new Pair<SimpleToponym, Double>(simple, score));
		}

		sortByRelevancy(resultWithScore);

		for(int i=resultWithScore.size()-1;i>=0;i--){
			if(resultWithScore.get(i).first.getPopulation()==null ||
					resultWithScore.get(i).first.getPopulation().longValue() == 0 ||
					resultWithScore.get(i).second<1e-8 ||
					isCoveredBy(q, resultWithScore.get(i).first)){
				resultWithScore.remove(i);
			}
		}

		return resultWithScore;
	}

	/**
	 * Any cached list, empty ones included, is returned without a new web query.
	 */
	public List<SimpleToponym> search(String q) throws Exception{
		List<SimpleToponym> result = cache.get(q);
		if(result==null){
			List<Pair<SimpleToponym, Double>> resultWithScores = searchRelevant(q, CANDIDATE_LIMIT);
			// When no candidate scores 1, the query is repeated with GEONAMES_LIMIT*4 = 20 rows to
			// widen the pool.
			if(resultWithScores.size()>0 && resultWithScores.get(0).second<1-1e-6)
				resultWithScores = searchRelevant(q, GEONAMES_LIMIT*4);
			result = new ArrayList<SimpleToponym>();
			for(int i=0;i<resultWithScores.size();i++)
				if(i<CANDIDATE_LIMIT || resultWithScores.get(i).second+1e-6>=resultWithScores.get(i-1).second)
					result.add(resultWithScores.get(i).first);
				else break;
			// If even the best candidate scores below 0.8 the list is emptied, and that empty
			// answer is cached too.
			if(resultWithScores.size()>0 && resultWithScores.get(0).second < GEONAMES_THRESHOLD)
				result.clear();
			addToCache(q, result);
			return result;
		}
		else{
			return result;
		}
	}

	/**
	 * An exact case-insensitive or abbreviation match with part i scores 1/(i+1); otherwise a
	 * prefix match scores 1/(i+1) times the share of the part it covers, e.g. "Cal" against
	 * "California" in position 0 gives 3/10 = 0.3. No match scores 0.
	 */
	public static double calcRelevancy(String q, String canonicalName){
		List<String> parts = TaggingUtils.separateToponym(canonicalName);
		for(int i=0;i<parts.size();i++){
			if(q.toLowerCase().equals(parts.get(i).toLowerCase()) || isAbbr(q, parts.get(i)))
				return 1.0/(i+1);
		}

		for(int i=0;i<parts.size();i++){
			if(parts.get(i).toLowerCase().startsWith(q.toLowerCase()))
				return 1.0/(i+1) * q.length()/parts.get(i).length();
		}

		return 0;
	}

	private void addToCache(String q, List<SimpleToponym> list){
		// A copy goes into memory, and the same list is written to the database through a fresh
		// connection on every call.
		cache.put(q, new ArrayList<SimpleToponym>(list));
		GeoNamesConverter converter = new GeoNamesConverter();
		converter.addEntry(q, list);
		converter.commitChanges();
		converter.closeConnection();
		System.out.println("geonames updated: " + q);
	}

	/**
	 * Orders by score, highest first; Collections.sort is stable, so equal scores keep their input
	 * order.
	 */
	public static void sortByRelevancy(List<Pair<SimpleToponym, Double>> resultWithScore) {
		Collections.sort(resultWithScore, new Comparator<Pair<SimpleToponym, Double>>(){
			@Override
			public int compare(Pair<SimpleToponym, Double> o1,
					Pair<SimpleToponym, Double> o2) {
				if(!o1.second.equals(o2.second))
					return (o1.second>o2.second)?-1:1;
				else
					return 0;
			}
		});
	}

	public static void sortByRelevancyStable(List<Triple<SimpleToponym, Double, Integer>> resultWithScore) {
		Collections.sort(resultWithScore, new Comparator<Triple<SimpleToponym, Double, Integer>>(){
			@Override
			public int compare(Triple<SimpleToponym, Double, Integer> o1,
					Triple<SimpleToponym, Double, Integer> o2) {
				// Equal scores fall back to the third element in ascending order.
				if(!o1.second.equals(o2.second))
					return (o1.second>o2.second)?-1:1;
				else
					return o1.third.compareTo(o2.third);
			}
		});
	}

	public Pair<String, Integer> extendWithFilters(String tag, Map<String, Integer> vec){
		// A trailing comma can come from matchToponym, which lets commas into a span.
		if(tag.endsWith(",")) tag = tag.substring(0, tag.length()-1);
		Pair<String, Integer> result = extend(tag, vec);
		if(result==null) return null;

		Set<String> tooLarge = new HashSet<String>(Arrays.asList("United States", "Asia", "Europe",
				"America", "North America", "South America", "Oceania"));
		if(tooLarge.contains(result.first))
			return null;
		return result;
	}

	/**
	 * Scores each candidate by summing the vector's weights for its parts other than the tag
	 * itself, looked up in lower case. Only candidates passing toponymsMatch are eligible, and the
	 * strict greater-than lets an earlier, better-ranked candidate win ties. Any exception yields
	 * null.
	 */
	public Pair<String, Integer> extend(String tag, Map<String, Integer> vec){
		try{
			if(acronym.containsKey(tag)){
				tag = acronym.get(tag);
				// Counts every tag rewritten through the acronym table.
				resolvedAcronyms++;
			}

			List<SimpleToponym> searchResult = search(tag);
			if(searchResult.size()==0)
				return null;
			List<List<String>> list = new ArrayList<List<String>>();

			for(SimpleToponym t : searchResult){
				List<String> seq = TaggingUtils.separateToponym(t.getLocation());
				list.add(seq);
			}

			int maxMatch = -1;
			List<String> answer = null;
			for(List<String> seq : list){
				int match = 0;
				for(String ss : seq){
					if(!tag.equals(ss) && vec.containsKey(ss.toLowerCase())){
						match += vec.get(ss.toLowerCase());
					}
				}
				if(match>maxMatch && toponymsMatch(TaggingUtils.separateToponym(tag), seq)){
					answer = seq;
					maxMatch = match;
				}
			}

			if(answer==null) return null;
			return (maxMatch<0)?null:(new Pair<String, Integer>(TaggingUtils.concat(answer), maxMatch));
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each letter of s, upper-cased, must equal the next upper-case letter of t in order;
	 * non-letters in s are ignored. "US" fits "United States", and upper-case letters left in t
	 * after s runs out do not matter, so an s with no letters always fits.
	 */
	static boolean isAbbr(String s, String t){
		int j=0;
		for(int i=0;i<s.length();i++){
			if(Character.isLetter(s.charAt(i))){
				while(j<t.length() && !Character.isUpperCase(t.charAt(j)))
					j++;
				if(j>=t.length() || Character.toUpperCase(s.charAt(i))!=t.charAt(j))
					return false;
				j++;
			}
		}
		return true;
	}

	/**
	 * Compares parts position by position, allowing the original to have fewer parts; a pair fits
	 * when the longer contains the shorter as a whole per TaggingUtils.containsWhole, or when the
	 * original abbreviates the standard part.
	 */
	public static boolean toponymsMatch(List<String> original, List<String> standardized){
		if(original.size()>standardized.size()) return false;
		for(int i=0;i<original.size();i++){
			String s = original.get(i);
			String t = standardized.get(i);
			if((s.length()>=t.length() && TaggingUtils.containsWhole(s, Arrays.asList(t))) ||
					(s.length()<t.length() && TaggingUtils.containsWhole(t, Arrays.asList(s))) ||
					isAbbr(s, t)){

			}
			else
				return false;
		}
		return true;
	}

	/**
	 * Appends all sentences into one token list and shifts each span by the number of tokens
	 * before its sentence; with a first sentence of 12 tokens, span (3,5) of the second becomes
	 * (15,17).
	 */
	public static void sequentialize(List<List<CoreLabel>> sents, List<List<AbstractMap.SimpleEntry<Integer, Integer>>> entities, List<List<AbstractMap.SimpleEntry<Integer, Integer>>> toponyms,
			List<CoreLabel> tokens, List<AbstractMap.SimpleEntry<Integer, Integer>> entSeq, List<AbstractMap.SimpleEntry<Integer, Integer>> tpoSeq){

		int count = 0;

		for(int i=0;i<sents.size();i++){
			tokens.addAll(sents.get(i));

			for(AbstractMap.SimpleEntry<Integer, Integer> ent : entities.get(i))
				entSeq.add(new AbstractMap.SimpleEntry<Integer, Integer>(ent.getKey()+count, ent.getValue()+count));
			for(AbstractMap.SimpleEntry<Integer, Integer> topo : toponyms.get(i))
				tpoSeq.add(new AbstractMap.SimpleEntry<Integer, Integer>(topo.getKey()+count, topo.getValue()+count));
			count += sents.get(i).size();
		}
	}

	/**
	 * Gap between spans (a,b) and (c,d), 0 when they overlap: (2,4) and (7,9) give max(2,7) -
	 * min(4,9) = 3.
	 */
	private static int distance(int a,int b,int c,int d) {
		int s=Math.min(b,d);
		int t=Math.max(a,c);
		return (s>=t)?0:(t-s);
	}

	/**
	 * Two-pointer walk that needs both lists sorted by position, since j never moves back. For
	 * each span of list1 it checks the first list2 span ending after its start and the one before
	 * it. Returns Integer.MAX_VALUE when either list is empty.
	 */
	public static int distanceInvertedLists(List<Pair<Integer, Integer>> list1, List<Pair<Integer, Integer>> list2){
		int min=Integer.MAX_VALUE;
		int j=0;
		for(int i=0;i<list1.size();i++){
			while(j<list2.size() && list2.get(j).second<=list1.get(i).first)
				j++;
			if(j<list2.size())
				min=Math.min(min, distance(list1.get(i).first,list1.get(i).second,list2.get(j).first,list2.get(j).second));
			if(j>0)
				min=Math.min(min, distance(list1.get(i).first,list1.get(i).second,list2.get(j-1).first,list2.get(j-1).second));
		}

		return min;
	}

	private static List<CoreLabel> getToponymByOffset(List<CoreLabel> tokens, int start, int end){
		return tokens.subList(start, end);
	}

	public static void main(String[] args) {
		System.out.println(calcRelevancy("U.S", "California, United States"));
	}
}
