/*
 * Stores GeoNames search results in a SQLite database and reads them back, using three tables:
 * queries, locations, and ranks, where ranks links the other two. convert empties the tables, then
 * addEntry writes each query and its toponyms that have a nonzero population, caching generated
 * ids so each distinct string is inserted at most once per run. Auto-commit is off, so rows
 * persist only after commitChanges. reorder calls loadAll, rescores each location with
 * BaseTagger.calcRelevancy, sorts, and rewrites ranks whose position moved. All methods share one
 * connection and the ps/rs fields, so calls must not overlap.
 */
package net.cyrenex.research.geo.tagging.database;

import edu.stanford.nlp.util.Pair;
import edu.stanford.nlp.util.Triple;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyrenex.research.geo.tagging.SerialToponym;
import net.cyrenex.research.geo.tagging.SimpleToponym;
import net.cyrenex.research.geo.tagging.taggers.BaseTagger;

import org.geonames.InsufficientStyleException;
import org.geonames.Style;

public class GeoNamesConverter {
	private Connection connection;

	/**
	 * Shared by every method: each one overwrites it and closes it before returning.
	 */
	private PreparedStatement ps = null;

	private ResultSet rs = null;

	/**
	 * Maps query text to its row id and is filled by addQuery. convert resets it.
	 */
	private Map<String, Integer> queryMap = new HashMap<String, Integer>();

	/**
	 * Keyed by name only, so two toponyms with the same name but different coordinates share the
	 * first row written.
	 */
	private Map<String, Integer> locationMap = new HashMap<String, Integer>();

	/**
	 * Built by loadAll. reorder reads it to turn query text back into an id, so loadAll must run
	 * first.
	 */
	private Map<String, Integer> query2id;

	public GeoNamesConverter() {
		initConnection();
	}

	/**
	 * Null is ignored and SQLException is swallowed, so this can be called freely from finally
	 * blocks.
	 */
	public static void closeSqlWrapper(Wrapper wrapper) {
		if (wrapper != null) {
			try {
				if (wrapper instanceof Connection)
					((Connection) wrapper).close();
				if (wrapper instanceof PreparedStatement)
					((PreparedStatement) wrapper).close();
				if (wrapper instanceof ResultSet)
					((ResultSet) wrapper).close();
			} catch (SQLException e) {
			}
		}
	}

	public void display() {
		String[] sqls = { "SELECT COUNT(*) FROM queries",
				"SELECT COUNT(*) FROM locations", "SELECT COUNT(*) FROM ranks" };
		for (String sql : sqls) {
			try {
				ps = connection.prepareStatement(sql);
				rs = ps.executeQuery();
				if (rs.next()) {
					System.out.println(rs.getInt(1));
				}

			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeSqlWrapper(ps);
				closeSqlWrapper(rs);
			}
		}
	}

	public void initConnection() {
		try {
			// If the SQLite driver is missing, the JVM exits with -1 instead of leaving the
			// connection null.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		try {
			// The relative path resolves against the working directory. No code here creates the
			// tables, so they must already exist.
			connection = DriverManager.getConnection("jdbc:sqlite:test.db",
					"", "");
			// Everything written from here on stays in one transaction until commit is called.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	public void closeConnection() {
		GeoNamesConverter.closeSqlWrapper(connection);
	}

	private void clearDatabase() {
		// ranks is emptied before the tables it refers to. Any failure ends the process.
		String[] sqls = { "DELETE FROM ranks", "DELETE FROM queries",
				"DELETE FROM locations" };
		for (String sql : sqls) {
			try {
				ps = connection.prepareStatement(sql);
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
				System.exit(-1);

			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
					}
				}
			}
		}
	}

	/**
	 * On a cache miss this inserts the query and then fetches its id. If the insert affects no
	 * rows or throws, count stays 0 and the existing row is looked up by text instead. A null
	 * result is cached too.
	 */
	private Integer addQuery(String query) {
		Integer result = this.queryMap.get(query);
		if (result == null) {
			int count = 0;
			String sql = "INSERT INTO queries (query) VALUES (?)";
			try {
				ps = connection.prepareStatement(sql);
				ps.setString(1, query);
				count = ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeSqlWrapper(ps);
			}

			try {
				// last_insert_rowid is per connection, and no other insert runs between the two
				// statements, so it yields this row's id.
				if (count > 0) 
					ps = connection.prepareStatement("SELECT last_insert_rowid()");
				else {
					ps = connection.prepareStatement("SELECT id FROM queries WHERE query = ?");
					ps.setString(1, query);
				}

				rs = ps.executeQuery();
				if (rs.next())
					result = rs.getInt(1);
				else
					System.err.println("Failed to obtain/update query: " + query);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeSqlWrapper(ps);
				closeSqlWrapper(rs);
			}

			this.queryMap.put(query, result);
		}

		return result;
	}

	private Integer addLocation(String location, Long population, Double longtitude, Double latitude) {
		Integer result = this.locationMap.get(location);
		if (result == null) {
			int count = 0;
			String sql = "INSERT INTO locations (location, population, longtitude, latitude) VALUES (?, ?, ?, ?)";
			try {
				ps = connection.prepareStatement(sql);
				ps.setString(1, location);
				// Unboxing would fail on null, but addEntry skips null populations before calling.
				ps.setLong(2, population.longValue());
				ps.setDouble(3, longtitude);
				ps.setDouble(4, latitude);
				count = ps.executeUpdate();
				System.out.println("execute update: " + count);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeSqlWrapper(ps);
			}
			
			try {
				if (count > 0)
					ps = connection.prepareStatement("SELECT last_insert_rowid()");
				else {
					ps = connection.prepareStatement("SELECT id FROM locations WHERE location = ?");
					ps.setString(1, location);
				}
				rs = ps.executeQuery();
				if (rs.next())
					result = rs.getInt(1);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeSqlWrapper(ps);
				closeSqlWrapper(rs);
			}

			this.locationMap.put(location, result);
		}

		return result;
	}

	/**
	 * Returns 1 when a row is inserted and 0 when the insert throws; the exception is discarded.
	 */
	private int addRelation(Integer queryId, Integer locationId, Integer rank) {
		String sql = "INSERT INTO ranks (query_id, location_id, rank) VALUES (?, ?, ?)";
		try {
			ps = connection.prepareStatement(sql);

			ps.setInt(1, queryId);
			ps.setInt(2, locationId);
			ps.setInt(3, rank);

			return ps.executeUpdate();
		} catch (SQLException e) {

		} finally {
			closeSqlWrapper(ps);
		}

		return 0;
	}

	public void convert(Map<String, List<SerialToponym>> geonames) {
		clearDatabase();

		// The maps are reset because ids cached from a previous run would point at rows just
		// deleted.
		queryMap = new HashMap<String, Integer>();
		locationMap = new HashMap<String, Integer>();

		int count = 0;
		for (Map.Entry<String, List<SerialToponym>> entry : geonames.entrySet()) {
			String query = entry.getKey();
			List<SerialToponym> toponyms = entry.getValue();
			List<SimpleToponym> simpleToponyms = new ArrayList<SimpleToponym>();
			for (SerialToponym toponym : toponyms) {
				// FULL style is set before conversion. Toponyms that still throw are logged and
				// left out of the entry.
				toponym.setStyle(Style.FULL);
				try {
					simpleToponyms.add(new SimpleToponym(toponym));
				} catch (InsufficientStyleException e) {
					e.printStackTrace();
				}
			}
			addEntry(query, simpleToponyms);
			System.out.println(++count + ": " + query);
		}
	}

	public void commitChanges() {
		Date old = new Date();
		System.out.println("Commiting changes...");

		try {
			connection.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Date cur = new Date();
		System.out.println((cur.getTime() - old.getTime()) / 1000.0 + " seconds");
	}

	public void addEntry(String query, List<SimpleToponym> toponyms) {
		Integer queryId = addQuery(query);

		// rank grows only by successful inserts, so stored ranks stay gapless. For example, with A
		// (population 0), B and C, A is skipped, B gets 1 and C gets 2. If B's insert failed, C
		// would get 1.
		int rank = 0;
		for (SimpleToponym toponym : toponyms) {
			String location = toponym.getLocation();
			Long population = toponym.getPopulation();
			
			if (population == null || population.longValue() == 0) {
				continue;
			}
			
			Double longtitude = toponym.getLongitude();
			Double latitude = toponym.getLatitude();

			Integer locationId = addLocation(location, population, longtitude, latitude);
			rank += addRelation(queryId, locationId, rank + 1);
		}
	}

	public List<Pair<Integer, String>> loadQueries() {
		List<Pair<Integer, String>> result = new ArrayList<Pair<Integer, String>>();
		String sql = "SELECT id, query FROM queries";

		try {
			ps = connection.prepareStatement(sql);

			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(new Pair<Integer, String>(rs.getInt(1), rs.getString(2)));
			}
			// Returning inside try still runs finally, so the statement and result set get closed.
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		} finally {
			closeSqlWrapper(ps);
			closeSqlWrapper(rs);
		}

		return result;
	}

	public List<SimpleToponym> loadToponyms(Integer queryId) {
		List<SimpleToponym> result = new ArrayList<SimpleToponym>();
		// Ordering by stored rank means list position i matches rank i+1 when ranks are gapless,
		// as addEntry writes them.
		String sql = "SELECT location, population, longtitude, latitude, locations.id FROM locations INNER JOIN ranks ON ranks.query_id = ? AND ranks.location_id = locations.id ORDER BY ranks.rank ASC";

		try {
			ps = connection.prepareStatement(sql);

			ps.setInt(1, queryId);
			rs = ps.executeQuery();
			while (rs.next()) {
				SimpleToponym st = new SimpleToponym(rs.getString(1), rs.getLong(2), rs.getDouble(3), rs.getDouble(4));
				st.setId(rs.getInt(5));
				result.add(st);
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		} finally {
			closeSqlWrapper(ps);
			closeSqlWrapper(rs);
		}

		return result;
	}

	public Map<String, List<SimpleToponym>> loadAll() {
		// Rebuilt on each call, so it reflects only the current table contents.
		query2id = new HashMap<String, Integer>();
		Map<String, List<SimpleToponym>> result = new HashMap<String, List<SimpleToponym>>();

		List<Pair<Integer, String>> queries = loadQueries();
		for (Pair<Integer, String> query : queries) {
			List<SimpleToponym> toponyms = loadToponyms(query.first);
			result.put(query.second, toponyms);
			query2id.put(query.second, query.first);
		}
		return result;
	}

	public void reorder() {
		int failedCount = 0;
		Map<String, List<SimpleToponym>> cache = loadAll();
		System.out.println(cache.size() + " queries loaded");
		for (Map.Entry<String, List<SimpleToponym>> entry : cache.entrySet()) {
			Integer queryId = query2id.get(entry.getKey());

			List<Triple<SimpleToponym, Double, Integer>> newList = new ArrayList<Triple<SimpleToponym, Double, Integer>>();

			int originalRank = 0;
			for (SimpleToponym toponym : entry.getValue()) {
				double score = BaseTagger.calcRelevancy(entry.getKey(), toponym.getLocation());
				// originalRank numbers toponyms from 1 in loaded order, which equals their stored
				// rank when ranks are gapless.
				newList.add(new Triple<SimpleToponym, Double, Integer>(toponym, score, ++originalRank));
			}

			BaseTagger.sortByRelevancyStable(newList);

			String sql = "UPDATE ranks SET rank = ?, score = ? WHERE query_id = ? AND location_id = ?";
			try {
				ps = connection.prepareStatement(sql);

				// only rows whose rank changed after sorting are updated
				for (int i = 0; i < newList.size(); i++) {
					// Example: loaded as A1, B2, C3 and sorted to B, A, C. At i=0, B has third 2,
					// not 1, so it is updated to rank 1. At i=1, A has 1, not 2, so it is updated
					// to 2. At i=2, C matches and is skipped, so its score is not written.
					if (i + 1 != newList.get(i).third) {
						ps.setInt(1, i + 1);
						ps.setFloat(2, newList.get(i).second.floatValue());
						ps.setInt(3, queryId);
						ps.setInt(4, newList.get(i).first.getId());

						ps.addBatch();
					}
				}

				// Each element is the update count of one batched statement; 0 means no ranks row
				// matched that query and location.
				int[] result = ps.executeBatch();
				for (int i = 0; i < result.length; i++) {
					if (result[i] == 0) ++failedCount;
				}
				// Committing after each query keeps earlier updates even if a later query fails.
				connection.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				closeSqlWrapper(ps);
			}
		}

		System.out.println(failedCount + " updates did not finish correctly.");
	}

	public static void main(String[] args) {
		// Only reorders data already in test.db. The connection closes in finally even if reorder
		// throws.
		GeoNamesConverter converter = new GeoNamesConverter();
		try {
			converter.reorder();
			converter.commitChanges();
		} finally {
			converter.closeConnection();
		}
	}
}
