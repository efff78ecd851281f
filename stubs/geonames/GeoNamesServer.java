/*
 * STAND-IN, not the real service: a small GeoNames web-service server for running and testing
 * this project without api.geonames.org. It answers the three calls the project makes
 * (/search in XML for org.geonames.WebService, /searchJSON and /hierarchyJSON for GeoNamesWS)
 * from the gazetteer file stubs/gazetteer.tsv, using only the JDK.
 *
 * Start it alone from the repository root:  java stubs/geonames/GeoNamesServer.java [port] [gazetteer]
 * and run the programs with -Dgeonames.server=http://localhost:<port>.
 */
package geonames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GeoNamesServer {

	static class Place {
		String id, name, parent, countryCode, countryName, adminName1, fcl, fcode, lat, lng;
		long population;
	}

	private final Map<String, Place> places = new HashMap<>();
	private final List<Place> byPopulation = new ArrayList<>();

	GeoNamesServer(File gazetteer) throws IOException {
		for (String line : Files.readAllLines(gazetteer.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			Place p = new Place();
			p.id = f[0]; p.name = f[1]; p.parent = f[2]; p.countryCode = f[3]; p.countryName = f[4];
			p.adminName1 = f[5]; p.fcl = f[6]; p.fcode = f[7]; p.population = Long.parseLong(f[8]);
			p.lat = f[9]; p.lng = f[10];
			places.put(p.id, p);
			byPopulation.add(p);
		}
		byPopulation.sort(Comparator.comparingLong((Place p) -> -p.population));
	}

	/** Starts the server on the port (0: a free one) and returns it. */
	public static HttpServer start(File gazetteer, int port) throws IOException {
		GeoNamesServer stub = new GeoNamesServer(gazetteer);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/search", exchange -> stub.answer(exchange, stub.search(query(exchange)), "text/xml"));
		server.createContext("/searchJSON", exchange -> stub.answer(exchange, stub.searchJSON(query(exchange)), "application/json"));
		server.createContext("/hierarchyJSON", exchange -> stub.answer(exchange, stub.hierarchyJSON(query(exchange)), "application/json"));
		server.start();
		return server;
	}

	/**
	 * Every parameter is only collected here and none is checked, so a missing username is
	 * accepted; the public GeoNames service rejects calls without a valid username.
	 */
	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	private void answer(HttpExchange exchange, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Set<String> words(String... texts) {
		Set<String> result = new HashSet<>();
		for (String text : texts)
			for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
				if (!word.isEmpty())
					result.add(word);
		return result;
	}

	/** The matching places, most populous first. */
	private List<Place> find(Predicate<Place> matches) {
		List<Place> result = new ArrayList<>();
		for (Place p : byPopulation)
			if (matches.test(p))
				result.add(p);
		return result;
	}

	private static List<Place> first(List<Place> hits, String maxRows) {
		return hits.subList(0, Math.min(hits.size(), maxRows == null ? 100 : Integer.parseInt(maxRows)));
	}

	String search(Map<String, String> params) {
		Set<String> q = words(params.getOrDefault("q", ""));
		// Matches only on the words of the place name, first-level admin name and country name, so
		// alternate names and other fields play no part, whereas the public service's full-text
		// search also covers them.
		List<Place> hits = find(p -> !q.isEmpty() && words(p.name, p.adminName1, p.countryName).containsAll(q));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames style=\"")
				.append(params.getOrDefault("style", "MEDIUM")).append("\">\n<totalResultsCount>").append(hits.size()).append("</totalResultsCount>\n");
		for (Place p : first(hits, params.get("maxRows"))) {
			sb.append("<geoname>");
			String[][] fields = { { "name", p.name }, { "lat", p.lat }, { "lng", p.lng }, { "geonameId", p.id },
					{ "countryCode", p.countryCode }, { "countryName", p.countryName }, { "fcl", p.fcl }, { "fcode", p.fcode },
					{ "population", String.valueOf(p.population) }, { "adminName1", p.adminName1 } };
			for (String[] field : fields)
				sb.append('<').append(field[0]).append('>').append(xml(field[1])).append("</").append(field[0]).append('>');
			sb.append("</geoname>\n");
		}
		return sb.append("</geonames>\n").toString();
	}

	String searchJSON(Map<String, String> params) {
		String name = params.getOrDefault("name_equals", "");
		List<Place> all = find(p -> p.name.equalsIgnoreCase(name));
		List<Place> hits = first(all, params.get("maxRows"));
		StringBuilder sb = new StringBuilder("{\"totalResultsCount\":").append(all.size()).append(",\"geonames\":[");
		for (int i = 0; i < hits.size(); i++)
			sb.append(i > 0 ? "," : "").append("{\"geonameId\":").append(hits.get(i).id).append(",\"name\":\"").append(json(hits.get(i).name)).append("\"}");
		return sb.append("]}").toString();
	}

	String hierarchyJSON(Map<String, String> params) {
		List<Place> chain = new ArrayList<>();
		// An unknown or missing geonameId yields an empty list here, not the error status the
		// public service returns.
		for (Place p = places.get(params.get("geonameId")); p != null; p = places.get(p.parent))
			chain.add(0, p);
		StringBuilder sb = new StringBuilder("{\"geonames\":[");
		for (int i = 0; i < chain.size(); i++)
			sb.append(i > 0 ? "," : "").append("{\"geonameId\":").append(chain.get(i).id).append(",\"name\":\"").append(json(chain.get(i).name))
					.append("\",\"population\":").append(chain.get(i).population).append("}");
		return sb.append("]}").toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File gazetteer = new File(args.length > 1 ? args[1] : "stubs/gazetteer.tsv");
		start(gazetteer, port);
		System.out.println("GeoNames stand-in on http://localhost:" + port + " from " + gazetteer);
	}
}
