/*
 * Supplies HSQLDB connection settings for the tests through a lazily created shared instance.
 * getInstance finds the directory two levels above the queries XML resource and stores it in the
 * static home. getDbUrl and getCnx build the database path from home, so getInstance must run
 * before them.
 */
package tst;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;

public class DBTestManager {
	private static final String DB_DRIVER = "org.hsqldb.jdbcDriver";
	private static final String DB_PROTOCOL = "jdbc:hsqldb:"; 
	private static final String DB_ID = "/db/db_test";
	private static final String PASSWD = ""; 
	private static final String USER = "sa";

	public String getDbDriver() {
		return DB_DRIVER;
	}

	public String getDbUrl() {
		// Until getInstance has run, home is null, so the URL reads "jdbc:hsqldb:null/db/db_test".
		return DB_PROTOCOL + home + DB_ID;
	}

	public String getDbUser() {
		return USER;
	}

	public String getPassWord() {
		return PASSWD;
	}

	public Connection getCnx() {
		return getConnection(USER, PASSWD, home + DB_ID);
	}

	private static DBTestManager instance = null;
	public static String home;
	
	public DBTestManager() {
	}

	public static DBTestManager getInstance() {
		if (instance == null)
		{
			instance = new DBTestManager();
			System.out.println("Initializing DB ...");
			try {
				URL url = ClassLoader.getSystemResource(SQLindTester.TST_QUERIES_XML);
				URI uri = URI.create(url.getPath());
				// For a resource at /x/classes/tst/tstQueries.xml, home becomes /x/classes and the
				// database lives at /x/classes/db/db_test.
				home = (new File(uri.getPath()).getParentFile().getParent());
				System.out.println("DB ready");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * If loading the driver or connecting fails, this prints the error and returns null instead of
	 * throwing.
	 */
	private static Connection getConnection(String _user, String _pwd, String _dbFileName) {

		Connection con = null;
		try {
			Class.forName(DB_DRIVER);
			con = DriverManager.getConnection(DB_PROTOCOL + _dbFileName, _user, _pwd);

		} catch (Exception e) {
			System.out.println("ERROR : unable to start DataBase.\n" + e.toString());
		}

		return con;
	}
}
