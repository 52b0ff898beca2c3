/*
 * Tests SQLQueryMapper directly against the test database, each test with a fresh connection from
 * setUp that tearDown closes. countRecords counts rows through a bare QueryBehavior, while the
 * other tests wire beans through BeanWiringBehavior and check ruptures, self-linked lists, error
 * paths and anchor inclusion.
 */
package net.sqlind;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import net.sqlind.SQLQueryMapper.GenericQueryHandler;
import net.sqlind.SQLQueryMapper.QueryBehavior;
import net.sqlind.SQLQueryMapper.SQLMapperException;
import tst.Bean;
import tst.DBTestManager;

/**
 * Rules and error paths of the mapper that the SQLind suite lets through
 */
public class SQLQueryMapperTest extends TestCase {

	private static final String TST_QUERIES_XML = "tst/tstQueries.xml";
	private static final String ANCHOR_QUERIES_XML = "net/sqlind/anchorQueries.xml";
	private Connection cnx;

	@Override
	protected void setUp() throws Exception {
		cnx = DBTestManager.getInstance().getCnx();
	}

	@Override
	protected void tearDown() throws Exception {
		cnx.close();
	}

	private int countRecords(GenericQueryHandler q) throws SQLMapperException {
		// One-element array, so the anonymous behavior can increment a counter held in an
		// effectively final local.
		final int[] records = {0};
		q.execute(cnx, new QueryBehavior() {
			public void processRecord(ResultSet rs) {
				records[0]++;
			}
			public void processEnd() {
			}
		});
		return records[0];
	}

	public void testThreadQueryWiresOneBeanAndItsPea() throws SQLMapperException {
		int[] keys = {1, 3};
		// With key 1 the linked bean is still built, but its label column is null, so Setter.set
		// never calls the setter and the label stays null.
		String[] labels = {null, "C"};
		for (int i = 0; i < keys.length; i++)
		{
			// A fresh handler per key, since parameters set on a handler stay for its later runs.
			GenericQueryHandler q = SQLQueryMapper.getQueryHandler(TST_QUERIES_XML, "testThread");
			q.setParameter("key", keys[i]);
			final List<Bean> beans = new ArrayList<Bean>();
			final List<Bean> records = new ArrayList<Bean>();
			q.execute(cnx, q.new BeanWiringBehavior<Bean>(Bean.class) {
				public void doForEachRupture(Bean bean) {
					beans.add(bean);
				}
				public void doForEachSubRupture(Object bean) {
				}
				public void doForEachRecord(Bean bean) {
					records.add(bean);
				}
			});
			assertEquals(1, records.size());
			// The single bean reaches doForEachRupture only through processEnd at the end of the
			// results.
			assertEquals(1, beans.size());
			assertNotNull(beans.get(0).getAggrbean());
			assertEquals(labels[i], beans.get(0).getAggrbean().getLabel());
		}
	}

	public static class Node {

		private List<Node> nodes;

		public List<Node> getNodes() {
			return nodes;
		}

		/**
		 * A List setter linked to its own class: the rupture bean's list gets one new Node per
		 * record, while each added Node's own list is created but left empty.
		 */
		@SQLind(link = Node.class)
		public void setNodes(List<Node> nodes) {
			this.nodes = nodes;
		}
	}

	public void testListElementWithItsOwnList() throws SQLMapperException {
		for (String queryID : new String[] {"test1", "test2"})
		{
			GenericQueryHandler q = SQLQueryMapper.getQueryHandler(TST_QUERIES_XML, queryID);
			// Replaces ${table} before the :name parameters are found and bound.
			q.setInjection("table", "Test");
			final List<Node> nodes = new ArrayList<Node>();
			q.execute(cnx, q.new BeanWiringBehavior<Node>(Node.class) {
				public void doForEachRupture(Node bean) {
					nodes.add(bean);
				}
				public void doForEachSubRupture(Object bean) {
				}
				public void doForEachRecord(Node bean) {
				}
			});
			assertEquals(5, nodes.size());
			// The fourth rupture spans three records, each adding one Node.
			assertEquals(3, nodes.get(3).getNodes().size());
		}
	}

	public void testErrors() {
		try {
			SQLQueryMapper.getQueryHandler(TST_QUERIES_XML, "unknown");
			fail("Unknown query id");
		} catch (SQLMapperException e) {
		}
		try {
			SQLQueryMapper.getQueryHandler("unknown.xml", "test1");
			fail("Unknown query file");
		} catch (SQLMapperException e) {
		}
		try {
			// The query uses :key, which is never set, so execute throws before a statement is
			// prepared.
			countRecords(SQLQueryMapper.getQueryHandler(TST_QUERIES_XML, "testThread"));
			fail("Parameter never set");
		} catch (SQLMapperException e) {
		}
	}

	public void testAnchorKeptOnlyWhenPassed() throws SQLMapperException {
		assertEquals(5, countRecords(SQLQueryMapper.getQueryHandler(ANCHOR_QUERIES_XML, "firsts")));
		// The anchored piece is kept only when its id is passed, and it narrows five records to
		// one.
		assertEquals(1, countRecords(SQLQueryMapper.getQueryHandler(ANCHOR_QUERIES_XML, "firsts", "four")));
	}

}
