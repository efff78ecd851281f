/*
 * Links pages to ground-truth entries in a PostgreSQL database. It reads every ground-truth row
 * and normalizes its entity name into a lookup key. It then reads every page and, for each page
 * whose entity matches a key, batches an update that stores the ground-truth id on the page. The
 * connection is opened lazily by whichever query runs first, and it is shared by all the methods.
 */
package net.cyrenex.research.geo.tagging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Updater {
	private static String jdbcURL = System.getProperty("dbpedia.url", "jdbc:postgresql://203.0.113.5:5432/dbpedia");
	private static String username = "geo_user";
	private static String password = "CHANGE_ME";

	private Connection connection = null;

	/**
	 * Opens the shared connection with autocommit on. A missing driver or a failed connection ends
	 * the whole process with status -1, so callers never see a null connection after this returns.
	 */
	public void initialize() {
		try {
			Class.forName("org.postgresql.Driver");
			connection = DriverManager.getConnection(jdbcURL, username, password);
			connection.setAutoCommit(true);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch(SQLException e){
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private List<WebPage> getAllPages() throws SQLException {
		System.out.println("getting all the pages..");
		List<WebPage> result = new ArrayList<WebPage>();
		if(connection==null){
			System.out.println("init..");
			initialize();
		}
		String sql = "SELECT id, keyword FROM pages";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement(sql);
			System.out.println("Created prepared statement.");
			rs = ps.executeQuery();
			System.out.println("executed query.");
			while(rs.next()){
				// Only the id and keyword are loaded; the other WebPage fields stay null, which is
				// all the page matching below needs.
				result.add(new WebPage(rs.getInt(1), rs.getString(2), null, null, null, null));
			}
			System.out.println("added results: " + result.size());
		} finally {
			if(rs!=null){try{rs.close();}catch(SQLException e){}}
			if(ps!=null){try{ps.close();}catch(SQLException e){}}
		}
		System.out.println("got " + result.size() + " pages.");
		return result;
	}
	
	private List<AbstractMap.SimpleEntry<Integer, String>> getGroundTruths() throws SQLException{
		List<AbstractMap.SimpleEntry<Integer, String>> result = new ArrayList<AbstractMap.SimpleEntry<Integer, String>>();
		if(connection==null){
			initialize();
		}
		String sql = "SELECT id, entity FROM ground_truth";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				result.add(new AbstractMap.SimpleEntry<Integer, String>(rs.getInt(1), rs.getString(2)));
			}
			return result;
		} finally {
			if(rs!=null){try{rs.close();}catch(SQLException e){}}
			if(ps!=null){try{ps.close();}catch(SQLException e){}}
		}
	}
	
	public void updatePages() throws SQLException {
		// This query runs first and opens the connection if needed, which the setAutoCommit call
		// further down relies on.
		List<AbstractMap.SimpleEntry<Integer, String>> gt = getGroundTruths();
		System.out.println("Got " + gt.size() + " ground truth entries.");
		Map<String, Integer> gtMap = new HashMap<String, Integer>();
		for(AbstractMap.SimpleEntry<Integer, String> entry: gt){
			// Keys are normalized by turning underscores into spaces and passing the result
			// through TaggingUtils.extractBrackets. When two entries normalize to the same key,
			// the later row overwrites the earlier id.
			String s = TaggingUtils.extractBrackets(entry.getValue().replace('_', ' '));
			gtMap.put(s, entry.getKey());
		}
		System.out.println("Ground truth map built.");
		List<WebPage> pages = getAllPages();
		System.out.println("Got " + pages.size() + " pages.");
		String sql = "UPDATE pages SET ground_truth_id = ? WHERE pages.id = ?";
		PreparedStatement ps = null;
		try{
			// All updates go out as one batch and one commit. The finally block turns autocommit
			// back on, so other queries on this shared connection are not left inside a
			// transaction.
			connection.setAutoCommit(false);
			ps = connection.prepareStatement(sql);
			int count = 0;
			for(WebPage page: pages){
				if(gtMap.containsKey(page.getEntity())){
					Integer gtId = gtMap.get(page.getEntity());
					ps.setInt(1, gtId);
					ps.setInt(2, page.getId());
					ps.addBatch();
					System.out.println((++count) + ": " + page.getId() + " - " + gtId);
				}
			}
			ps.executeBatch();
			connection.commit();
		} finally{
			try { connection.setAutoCommit(true); } catch(SQLException e){}
			if(ps!=null){try{ps.close();}catch(SQLException e){}}
		}
	}

	public static void main(String[] args) {
		try {
			// initialize is not called here; the lazy check in getGroundTruths opens the
			// connection.
			Updater dbupd = new Updater();
			dbupd.updatePages();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
