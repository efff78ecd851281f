package net.cyrenex.research.geo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.sun.net.httpserver.HttpServer;

import geonames.GeoNamesServer;

/**
 * The run folder of the tests (surefire's working directory, under target/): the programs open
 * us-states.txt, forbidden.txt, test.db, cache/ and data/ there and write their logs there.
 */
public final class TestRun {
	public static final File ROOT = new File(System.getProperty("repo.root"));
	/**
	 * The JVM working directory.
	 */
	public static final File DIR = new File("").getAbsoluteFile();

	private TestRun() {
	}

	/** Empties the run folder and puts in it what every program opens: the two lists, an empty GeoNames cache and cache/. */
	public static void prepare() throws IOException, SQLException {
		// Guard, because the next lines delete everything in DIR.
		if (!DIR.getPath().contains("target"))
			throw new IllegalStateException("tests run in target/test-run, not in " + DIR);
		for (File file : DIR.listFiles())
			delete(file);
		for (String name : new String[] { "us-states.txt", "forbidden.txt" })
			Files.copy(new File(ROOT, name).toPath(), new File(DIR, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(DIR, "cache").mkdir();
		// The relative SQLite path resolves against the working directory, i.e. DIR.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:test.db")) {
			execute(connection, read(new File(ROOT, "schema/test-db.sql")));
		}
	}

	private static void delete(File file) {
		if (file.isDirectory())
			for (File child : file.listFiles())
				delete(child);
		file.delete();
	}

	/** Runs each statement of a SQL script. */
	public static void execute(Connection connection, String script) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// Comment lines are removed before splitting at ";", so a semicolon in a comment does
			// not cut a statement. One inside a string literal still does.
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";"))
				if (!sql.isBlank())
					statement.execute(sql);
		}
	}

	/** Starts the GeoNames stand-in on a free port (0) or the given one and points the code at it. */
	public static HttpServer startGeoNames(int port) throws IOException {
		HttpServer server = GeoNamesServer.start(new File(ROOT, "stubs/gazetteer.tsv"), port);
		System.setProperty("geonames.server", "http://localhost:" + server.getAddress().getPort());
		return server;
	}

	public static HttpServer startGeoNames() throws IOException {
		return startGeoNames(0);
	}

	/** The dbpedia database, emptied and with its schema. */
	public static Connection dbpedia() throws SQLException, IOException {
		Connection connection = DriverManager.getConnection(System.getProperty("dbpedia.url"));
		// Leaves the pages and ground_truth tables empty on every call.
		execute(connection, read(new File(ROOT, "schema/dbpedia.sql")) + ";DELETE FROM pages;DELETE FROM ground_truth");
		return connection;
	}

	public static void write(String path, String content) throws IOException {
		File file = new File(DIR, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static String read(String path) throws IOException {
		return read(new File(DIR, path));
	}

	public interface Job {
		void run() throws Exception;
	}

	/** What a job prints on standard output. */
	public static String output(Job job) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The original stream is restored even if the job throws. The captured text is then echoed
		// to it.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(original);
		}
		String out = buffer.toString("UTF-8");
		original.print(out);
		return out;
	}
}
