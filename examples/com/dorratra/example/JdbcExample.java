package com.dorratra.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The JDBC example of the README, run under the agent with config/jdbc.pbd: two H2 in-memory
 * databases, "orders" and "stock", each with a table; a statement with bad SQL (caught); then, for
 * the given number of seconds (default 20), a round a second: in each database one row inserted
 * (executeUpdate) and the rows counted (executeQuery).
 */
public class JdbcExample {

	public static void main(String[] args) throws Exception {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 20;
		long end = System.currentTimeMillis() + seconds * 1000;
		// Each name gets its own in-memory database, so the two tables are counted apart.
		Connection orders = open("orders"), stock = open("stock");
		try {
			// Meant to fail; only the first line of the message is printed.
			orders.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE");
		} catch (SQLException e) {
			System.out.println("JdbcExample: bad SQL refused: " + e.getMessage().split("\n")[0]);
		}
		int rounds = 0;
		do {
			rounds++;
			// The round number is the primary key, so each round inserts one new row per database.
			round(orders, rounds);
			round(stock, rounds);
			// Sleeps at most the time left, so the last round does not run past the end by up to a
			// second.
			Thread.sleep(Math.max(0, Math.min(1000, end - System.currentTimeMillis())));
		} while (System.currentTimeMillis() < end);
		System.out.println("JdbcExample: " + rounds + " rounds, " + count(orders) + " orders, " + count(stock) + " stock rows");
	}

	/** A connection to the in-memory database of that name, kept while the JVM runs, with its table made. */
	public static Connection open(String name) throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the database while the JVM runs, even when no connection is
		// open.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		// Opening the same name twice in one JVM fails here, as the table already exists.
		c.createStatement().executeUpdate("CREATE TABLE ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(40))");
		return c;
	}

	/** One row inserted, then the rows counted. */
	public static void round(Connection c, int round) throws SQLException {
		PreparedStatement insert = c.prepareStatement("INSERT INTO ITEMS VALUES(?, ?)");
		insert.setInt(1, round);
		insert.setString(2, "item " + round);
		insert.executeUpdate();
		count(c);
	}

	static int count(Connection c) throws SQLException {
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ITEMS");
		rs.next();
		return rs.getInt(1);
	}
}
