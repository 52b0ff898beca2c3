/*
 * Runs the SQLind suite on plain JDBC: the connection object is a java.sql.Connection from the
 * test database, handlers come from SQLQueryMapper with the suite's query file as a fallback, and
 * queries run through GenericQueryHandler.execute.
 */
package tst;

import java.sql.Connection;
import java.sql.SQLException;

import net.sqlind.SQLQueryMapper;
import net.sqlind.SQLQueryMapper.GenericQueryHandler;
import net.sqlind.SQLQueryMapper.QueryBehavior;
import net.sqlind.SQLQueryMapper.SQLMapperException;

/**
 * The SQLind suite on plain JDBC, with the HSQLDB test database
 */
public class JDBCTester extends SQLindTester {

	@Override
	protected String getTestInject() {
		return "Test";
	}

	@Override
	protected Object getCnxObj() {
		return db.getCnx();
	}

	@Override
	protected void closeCnxObj(Object obj) throws SQLException {
		((Connection) obj).close();
	}

	@Override
	protected GenericQueryHandler getSQLQueryHandlerImpl(String xmlFile, String queryID, String... anchorID) throws SQLMapperException {
		// A null file name falls back to TST_QUERIES_XML, so tests can name only a query id.
		return SQLQueryMapper.getQueryHandler(xmlFile != null ? xmlFile : TST_QUERIES_XML, queryID, anchorID);
	}

	@Override
	protected void performQuery(Object cnxObj, GenericQueryHandler q, QueryBehavior wiringBehavior) throws SQLMapperException {
		// The connection object must be the Connection from getCnxObj, or the cast fails.
		q.execute((Connection) cnxObj, wiringBehavior);
	}

}
