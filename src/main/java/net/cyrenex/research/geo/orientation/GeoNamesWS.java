/*
 * Looks up places through the GeoNames JSON web service and keeps two disk-backed caches so
 * repeated lookups skip the network. searchGeoName gets the raw search JSON for a mention, cached
 * per mention string, and resolves each returned id through getGeoEntity. On a cache miss,
 * getGeoEntity calls queryNewObject, which fetches the id's hierarchy and caches every level. The
 * caches and the JSON parser are static and shared by all callers.
 */
package net.cyrenex.research.geo.orientation;

import edu.stanford.nlp.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Utility class for calling GeoNames.org web services
 *
 */
public class GeoNamesWS {

	/**
	 * %d takes the geonameId; the server root comes from the geonames.server system property when
	 * set.
	 */
	public static final String HIERARCHY_URL = System.getProperty("geonames.server", "http://api.geonames.org") + "/hierarchyJSON?geonameId=%d&username=YOUR_GEONAMES_USERNAME";
	/**
	 * %s takes the URL-encoded name and %d the maximum row count.
	 */
	public static final String SEARCH_URL = System.getProperty("geonames.server", "http://api.geonames.org") + "/searchJSON?name_equals=%s&maxRows=%d&username=YOUR_GEONAMES_USERNAME";
	public static final int SEARCH_TOP = 5;
	
	private static final String ENTITY_CACHE_PATH = "cache/entities.cache";
	private static final String SEARCH_CACHE_PATH = "cache/search.cache";
	private static JSONParser parser = new JSONParser();
	
	/**
	 * Loaded once when the class initializes; if the read yields null, the static block below puts
	 * an empty map in its place.
	 */
	@SuppressWarnings("unchecked")
	static Map<Integer, GeoEntity> entityCache = (Map<Integer, GeoEntity>) IOUtils.readObjectFromFileNoExceptions(new File(ENTITY_CACHE_PATH));
	@SuppressWarnings("unchecked")
	static Map<String, String> searchCache = (Map<String, String>) IOUtils.readObjectFromFileNoExceptions(new File(SEARCH_CACHE_PATH));
	static {
		if (entityCache == null)
			entityCache = new HashMap<Integer, GeoEntity>();
		if (searchCache == null)
			searchCache = new HashMap<String, String>();
	}
	
	private static int getInt(Object obj) {
		return Integer.parseInt(obj.toString());
	}

	private static long getLong(Object obj) {
		return Long.parseLong(obj.toString());
	}

	/**
	 * The hierarchy list runs from the top level down, so the entry at level has entries
	 * 0..level-1 as ancestors, with parents[0] the top. For a list [A, B, C] and level 2, the
	 * entity is C with parents {id of A, id of B}.
	 */
	private static GeoEntity buildEntity(List geoNames, int level) {
		JSONObject json = (JSONObject) geoNames.get(level);
		int geoNameId = getInt(json.get("geonameId"));
		String name = json.get("name").toString();
		long population = getLong(json.get("population"));
		int[] parents = new int[level];
		for (int i=0; i < level; i++) {
			parents[i] = getInt(((JSONObject)geoNames.get(i)).get("geonameId"));
		}
		return new GeoEntity(geoNameId, population, name, parents);
	}
	
	/**
	 * First write wins: an id already cached is never replaced, and the whole file is rewritten
	 * only when an entry is added.
	 */
	private static void updateCache(GeoEntity ge) {
		if (entityCache.get(ge.getGeoNameId()) != null)
			return;
		entityCache.put(ge.getGeoNameId(), ge);
		try {
			IOUtils.writeObjectToFile(entityCache, ENTITY_CACHE_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the whole search cache file only when the stored JSON for keyword changes.
	 */
	private static void updateCache(String keyword, String jsonStr) {
		if (jsonStr.equals(searchCache.get(keyword)))
			return;
		searchCache.put(keyword, jsonStr);
		IOUtils.writeObjectToFileNoExceptions(searchCache, SEARCH_CACHE_PATH);
	}

	public static GeoEntity queryNewObject(Integer geoNameId) {
		String queryURL = String.format(HIERARCHY_URL, geoNameId); 

		System.err.println("querying new object: " + queryURL);
		
		InputStream is = null;
		GeoEntity result = null;
		try {
			is = new URL(queryURL).openStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			System.err.println(sb.toString());
			
			Map json = (Map) parser.parse(sb.toString());
			List geoNames = (List) json.get("geonames");
			// Walks from the last entry up to the first, so result is the last list entry, and
			// every ancestor is cached on the way. On any failure result stays null.
			for (int i=geoNames.size()-1; i>=0; i--) {
				GeoEntity ge = buildEntity(geoNames, i);
				updateCache(ge);
				if (result == null)
					result = ge;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Match one mention from a dirty location to a list of GeoName entities.
	 * @param mention Dirty location
	 * @param maxResult maximum number of results; a negative value means SEARCH_TOP
	 * @return List of GeoName entities
	 */
	public static List<GeoEntity> searchGeoName(String mention, int maxResult) {
		// A cache hit ignores maxResult, because the stored JSON keeps whatever row count the
		// first query used.
		if (maxResult < 0)
			maxResult = SEARCH_TOP;
		
		String jsonStr = searchCache.containsKey(mention) ? searchCache.get(mention) : queryKeyword(mention, maxResult); 
		// queryKeyword returns null when reading fails; null and empty replies are never cached.
		if (jsonStr == null)
			return null;
		
		if (jsonStr.length() == 0)
			return null;
		
		List<GeoEntity> result = new ArrayList<GeoEntity>();
		Map json;
		try {
			json = (Map) parser.parse(jsonStr);
			
			List geoNames = (List) json.get("geonames");
			// A reply without a geonames list returns null before it is cached, so the next call
			// asks the service again.
			if (geoNames == null)
				return null;
			updateCache(mention, jsonStr);
			for (Object name: geoNames) {
				JSONObject obj = (JSONObject)name;
				// Each id may trigger a hierarchy download, and getGeoEntity can end the process.
				result.add(getGeoEntity(getInt(obj.get("geonameId"))));
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		
		return result;
	}

	private static String queryKeyword(String mention, int maxResult) {
		String queryURL = String.format(SEARCH_URL, URLEncoder.encode(mention, StandardCharsets.UTF_8), maxResult);  
		// URLEncoder writes spaces as '+'; this turns them into %20, so "new york" becomes
		// "new+york" and then "new%20york". A literal '+' was already encoded as %2B and is left
		// alone.
		queryURL = queryURL.replace("+", "%20");
		System.err.println("searching name [" + mention + "]: " + queryURL);
		
		String jsonStr = null;
		InputStream is = null;
		try {
			is = new URL(queryURL).openStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			jsonStr = sb.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return jsonStr;
	}
	
	/**
	 * Get GeoEntity of a specified GeoName from cache.
	 * If the specified GeoName does not exist in cache, it will be downloaded.
	 * @param geoNameId ID of a GeoNames entity 
	 * @return GeoEntity of the specified GeoName
	 */
	public static GeoEntity getGeoEntity(Integer geoNameId) {
		GeoEntity entity = entityCache.get(geoNameId);
		if (entity == null) {
			// The return value is not needed, since the cache is read again right after.
			queryNewObject(geoNameId);
			entity = entityCache.get(geoNameId);
			
			// An id that still can't be resolved stops the whole process, so callers never receive
			// null.
			if (entity == null) {
				System.err.println("Cannot get entity in getGeoEntity: " + geoNameId);
				System.exit(-1);
			}
		}
		
		return entity;
	}
	
	
}
