package tst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import junit.framework.Assert;
import junit.framework.TestCase;

import net.sqlind.SQLQueryMapper.GenericQueryHandler;
import net.sqlind.SQLQueryMapper.GenericQueryHandler.BeanWiringBehavior;
import net.sqlind.SQLQueryMapper.QueryBehavior;
import net.sqlind.SQLQueryMapper.SQLMapperException;

/**
 * Shared tests for the wiring policies. Subclasses supply the connection object, the query handler
 * and the query execution.
 */
public abstract class SQLindTester extends TestCase {

	// Shared objects across tests
	protected static final String TST_QUERIES_XML = "tst/tstQueries.xml";
	/**
	 * Volatile so worker threads see the stop set by testThreadSafe.
	 */
	volatile boolean running;
	boolean profiling;
	Random rnd;
	DBTestManager db;
	/**
	 * Static so results survive between test methods. It is filled only by
	 * testDeepReflectWiringPolicy, never cleared, and read by testDeepTransfoWiringPolicy.
	 */
	static List<Bean> testDeepList = new ArrayList<Bean>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Init shared objects
		running = true;
		profiling = false;
		db = DBTestManager.getInstance();
		rnd = new Random();
	}

	// ----------------------------------
	// Utility classes
	// ----------------------------------
	
	protected class Counter 
	{
		int i=0;
	}

	protected abstract class Timer {

		double sum=0;
		int hit=0;

		protected double getAverage()
		{
			// hit is 0 until a profiled run, and 0.0/0 yields NaN.
			return sum/hit;
		}

		protected void go() throws SQLMapperException
		{
			Date now = new Date();
			double start = now.getTime();
			profile();
			now = new Date();
			double time = (now.getTime() - start);
			// Runs made before profiling is switched on are timed but not counted.
			if (profiling)
			{
				sum=sum+time;
				hit++;
			}
		}

		protected abstract void profile() throws SQLMapperException ;

	}

	// ----------------------------------
	// Thread stuff
	// ----------------------------------

	/**
	 * Structure for a query runner thread This abstract thread runs a query in
	 * a loop and until the "running" attribute of test is true. It can be
	 * extended to make a safety or a performance test.
	 */
	protected abstract class TestThread extends Thread implements Runnable {

		volatile boolean ended; 
		boolean failed;

		@Override
		public void run() {
			// One connection object per thread, closed in the finally block.
			Object cnxObj = getCnxObj();
			try {

				// Do initialization in his transaction
				doInit(cnxObj);
				// Do running in a loop
				while (running)
					sleep(doRunning(cnxObj));
				// Do end process in his transaction
				doEnd();
			} catch (Throwable e) {
				e.printStackTrace();
				failed = true;
				// Runs in the worker thread, so it cannot fail the test directly; the failed flag
				// reports it.
				Assert.fail("ERROR");
			}finally{
			try {
				closeCnxObj(cnxObj);
			} catch (Exception e1) {
			}
			// Written last and volatile, so a reader that sees ended also sees failed.
			ended = true;
			}
		}

		/**
		 * Initialization method
		 * @param cnxObj Object holding the connection
		 * @throws SQLMapperException
		 */
		protected abstract void doInit(Object cnxObj) throws SQLMapperException;

		/**
		 * Real processing method in the loop. Should return a time for the sleep between each execution
		 * 
		 * @param cnxObj Object holding the connection
		 * @return sleep time in milliseconds before the next execution
		 * @throws SQLMapperException
		 */
		protected abstract int doRunning(Object cnxObj) throws SQLMapperException;

		/**
		 * End process method
		 */
		protected abstract void doEnd();

	}
	
	// ----------------------------------
	// Tests
	// ----------------------------------
	
	public void testProfiling() { 

		Object cnxObj = getCnxObj();	

		try 
		{

			Timer timerReflectWiringPolicy= new Timer(){

				 public void profile() throws SQLMapperException {

					performDeepReflect(cnxObj, new ArrayList<Bean>(), "testLoad1", "Test");

				}
			};
			
			Timer timerTransfoWiringPolicy= new Timer(){

				 public void profile() throws SQLMapperException {

					performDeepTransfo(cnxObj, new ArrayList<Bean>(), "testLoad2", "Test");

				}
			};

			// Warm-up runs, not counted because profiling is still false.
			timerReflectWiringPolicy.go(); // Pre-load stuff in JVM (warming)
			timerTransfoWiringPolicy.go(); // Pre-load stuff in JVM (warming)
			
			System.out.println("Start to profile wiring policies ...");
			profiling=true;

			final int NUM_ITER = 10000;
			// The two policies alternate so both run under similar JVM and DB conditions.
			for (int i=0;i<NUM_ITER;i++)
			{
				timerReflectWiringPolicy.go();
				timerTransfoWiringPolicy.go();

			}

			System.out.println(" reflect wiring policy :"+timerReflectWiringPolicy.getAverage()+" ms");
			System.out.println(" transfo wiring policy :"+timerTransfoWiringPolicy.getAverage()+" ms");
			
			assertTrue(timerReflectWiringPolicy.getAverage()>timerTransfoWiringPolicy.getAverage());
			
			// With reflect at 2.0 ms and transfo at 1.5 ms this prints 25%.
			System.out.println(" transfo gain  :"+ Math.round(((timerReflectWiringPolicy.getAverage()-timerTransfoWiringPolicy.getAverage()) / timerReflectWiringPolicy.getAverage())*100)+ "%");
			
			System.out.println("terminated.");

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Assert.fail("ERROR");
		}
		finally{
			try {
				closeCnxObj(cnxObj);
			} catch (Exception e1) {
			}
		}
	}
	
	protected class TestThreadSafe extends TestThread
	{

		@Override
		protected void doInit(Object cnxObj) throws SQLMapperException {
			// Nothing special to do in thread init
		}

		@Override
		protected int doRunning(Object cnxObj) throws SQLMapperException {

			// Get the query (thread safe)
			GenericQueryHandler q = getSQLQueryHandlerImpl(null, "testThread");

			// Expected labels for keys 1 to 5: key 3 gives expected[2] = "C", and keys 1 and 2
			// expect null.
			String[] expected = {null,null,"C","R","Z"};

			int i=1;
			while (i<6)
			{
				// Copied before i++ so the anonymous wirer captures a fixed index.
				int index=i-1;
				q.setParameter("key", i++);

				// Ajout d'une petite sleep de manière à générer un conflit entre les threads
				try {
					sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Wiring behavior defined specifically
				BeanWiringBehavior<Bean> wirer= q.new BeanWiringBehavior<Bean>(Bean.class){
					// One wirer per key, so a second record for the same key fails.
					int recordNum=0;
					public void doForEachRupture(Bean bean) {
						// Compare the result to what it is expected
						Assert.assertEquals("Bad value", expected[index], bean.getAggrbean().getLabel());
					}
					public void doForEachSubRupture(Object bean)
					{
						// Do nothing there
					}
					public void doForEachRecord(Bean bean) {
						// Only one result is waited here
						recordNum++;
						Assert.assertTrue("Only one record should have been retrieved.", recordNum==1);
					}
				};
				
				performQuery(cnxObj, q, wirer);
			}

			// Pause of 0 to 14 ms before the next loop.
			return rnd.nextInt(15);
		}

		@Override
		protected void doEnd() {
			// No specific stuff to end
		}

	}

	public void testThreadSafe() throws SQLMapperException{

		try 
		{
			System.out.println("Start testing thread safe behavior ...");

			int threadNum=15;

			// Start the threads
			List<TestThreadSafe> lt=new ArrayList<TestThreadSafe>();
			for (int i=0;i<threadNum;i++)
			{
				TestThreadSafe t=new TestThreadSafe();
				lt.add(t);
				t.start();
			}

			// Manage the run time ... manually
			Thread.sleep(50000);

			// Stop the threads manually and wait for the terminaison
			running=false;
			// Polls the head every 200 ms and removes a thread only once it has ended, so threads
			// are reaped in start order.
			while (lt.size()>0)
			{
				if (lt.get(0).ended)
					assertFalse("A thread failed", lt.remove(0).failed);
				Thread.sleep(200);
			}

			System.out.println("terminated");

		} 
		catch (Exception e) 
		{
			Assert.fail("ERROR");
			e.printStackTrace();
		}
		finally{
			// Close the connection
			try {
				db.getCnx().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	// ----------------------------------
	// Query helpers
	// ----------------------------------

	protected Counter performDeepTransfo(Object cnxObj, final List<Bean> results, String queryId, String injectID) throws SQLMapperException
	{
		// Wraps an int so the anonymous wirer can increment it, since captured locals must be
		// effectively final.
		final Counter subRuptureCount = new Counter();

		// Execute the query
		
		GenericQueryHandler q = getSQLQueryHandlerImpl(null, queryId);
		q.setInjection("table", injectID);

		BeanWiringBehavior<Bean> wirer= q.new BeanWiringBehavior<Bean>(Bean.class){
			
			public void doForEachRupture(Bean bean) {
				results.add(bean);
			}
			public void doForEachSubRupture(Object bean) {
				Assert.assertNotNull("SubRupture is abnormal",bean);
				subRuptureCount.i++;
			}
			public void doForEachRecord(Bean bean) {
				// Nothing to do for each record
			}
		};
		
		performQuery(cnxObj, q, wirer);

		return subRuptureCount;
	}
	
	protected Counter performDeepReflect(Object cnxObj, final List<Bean> results, String queryId, String injectID) throws SQLMapperException
	{
		final Counter subRuptureCount = new Counter();

		// Execute the query
		
		GenericQueryHandler q = getSQLQueryHandlerImpl(null, queryId);
		q.setInjection("table", injectID);

		BeanWiringBehavior<Bean> wirer= q.new BeanWiringBehavior<Bean>(Bean.class){
			
			public void doForEachRupture(Bean bean) {
				results.add(bean);
			}
			public void doForEachSubRupture(Object bean) {
				Assert.assertNotNull("SubRupture is abnormal",bean);
				subRuptureCount.i++;
			}
			public void doForEachRecord(Bean bean) {
				// Nothing to do for each record
			}
		};
		
		performQuery(cnxObj, q, wirer);

		return subRuptureCount;
	}

	public void testDeepTransfoWiringPolicy() throws Exception
	{
		Object cnxObject = null;
		try
		{
			cnxObject = getCnxObj();
			List<Bean> results = new ArrayList<Bean>();
			Counter subRuptureCount = performDeepTransfo(cnxObject, results, "test2", getTestInject());
			// The query yields 5 beans and 10 sub-ruptures; the 4th bean's 3rd sub-record is
			// labelled "v3".
			assertEquals("Number of subruptures is false", 10, subRuptureCount.i);
			assertEquals("Number of beans doesn't match", 5, results.size());
			assertEquals("Value of sub ruptures doesn't match", "v3", results.get(3).getBean().get(2).getLabel());

			// Checks only as many beans as testDeepList holds; it checks nothing unless the
			// reflect test ran earlier in this JVM.
			for(int i=0; i<testDeepList.size(); i++)
				assertEquals("Differences between reflect and transfo policy", testDeepList.get(i).toString(), results.get(i).toString());

		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("ERROR");
		}
		finally
		{
			if (cnxObject != null)
				closeCnxObj(cnxObject);
		}
	}
	public void testDeepReflectWiringPolicy() throws Exception
	{
		Object cnxObject = null;
		try
		{
			cnxObject = getCnxObj();
			List<Bean> results = new ArrayList<Bean>();
			Counter subRuptureCount = performDeepReflect(cnxObject, results, "test1", getTestInject());
			assertEquals("Number of subruptures is false", 10, subRuptureCount.i);
			assertEquals("Number of main ruptures doesn't match", 5, results.size());
			assertEquals("Number of sub ruptures doesn't match", 3, results.get(3).getBean().size());
			// Stored for comparison by testDeepTransfoWiringPolicy.
			testDeepList.addAll(results);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("ERROR");
		}
		finally
		{
			if (cnxObject != null)
				closeCnxObj(cnxObject);
		}
	}
	
	// ------------------------------------------
	// Methods to be implemented by implementation framework
	// ------------------------------------------
	
	protected abstract String getTestInject();
	protected abstract Object getCnxObj();
	protected abstract void closeCnxObj(Object obj) throws SQLException;
	protected abstract GenericQueryHandler getSQLQueryHandlerImpl(String xmlFile, String queryID, String ...anchorID) throws SQLMapperException;
	protected abstract void performQuery(Object cnxObj, GenericQueryHandler q, QueryBehavior wiringBehavior) throws SQLMapperException;
	
}
