package net.cyrenex.research.geo.tagging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * DBpedia knowledge in the database dbpedia: the places (full_location) of the
 * ground_truth entities.
 */
public class KnowledgeDatabase {
	/**
	 * Can be overridden with the dbpedia.url system property.
	 */
	private static String jdbcURL = System.getProperty("dbpedia.url", "jdbc:postgresql://203.0.113.5:5432/dbpedia");

	/**
	 * One shared connection, opened on the first query and reused.
	 */
	private static Connection connection = null;

	/**
	 * @param name lower-case name of an entity
	 * @return the full locations of the entity, or null when there is none
	 */
	public static Set<String> queryDBPedia(String name) {
		// Underscores in entity become spaces and the whole is lower-cased, so "new york" matches
		// "New_York".
		String sql = "SELECT full_location FROM ground_truth WHERE lower(replace(entity, '_', ' ')) = ? AND full_location IS NOT NULL";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (connection == null)
				connection = DriverManager.getConnection(jdbcURL);
			ps = connection.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			Set<String> result = new HashSet<String>();
			while (rs.next())
				result.add(rs.getString(1));
			// Never returns an empty set; no rows gives null.
			return result.isEmpty() ? null : result;
		} catch (SQLException e) {
			e.printStackTrace();
			// After an SQL error the connection is closed and dropped, and null is returned, the
			// same as for no rows.
			if (connection != null) { try { connection.close(); } catch (SQLException closing) {} }
			connection = null; // connect again on the next query
			return null;
		} finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) {} }
			if (ps != null) { try { ps.close(); } catch (SQLException e) {} }
		}
	}
}
