package net.sqlind;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Maps the SQL queries kept in an XML file to beans whose setters carry {@link SQLind}.
 */
public class SQLQueryMapper {

	/**
	 * ${name} is replaced by its injected text before binding; a name with no injection set stays
	 * in the SQL as written.
	 */
	private static final Pattern INJECTION = Pattern.compile("\\$\\{(\\w+)\\}");
	/**
	 * Matched after injection, so a :name inside injected text is bound too; each match becomes a
	 * JDBC ? placeholder.
	 */
	private static final Pattern PARAMETER = Pattern.compile(":([A-Za-z_]\\w*)");

	// Query files, read once and shared by all threads
	private static final Map<String, Map<String, Query>> files = new HashMap<String, Map<String, Query>>();

	// Setters worked out by the transfo wiring policy, per query and bean class
	private static final Map<String, List<Setter>> transfoCache = new ConcurrentHashMap<String, List<Setter>>();

	/**
	 * Gives a new handler for a query of an XML file
	 * @param xmlFile query file, found in the classpath
	 * @param queryID id of the query in the file
	 * @param anchorID ids of the anchors kept in the query
	 * @return the handler, its parameters to be set
	 * @throws SQLMapperException when the file or the query is unknown
	 */
	public static GenericQueryHandler getQueryHandler(String xmlFile, String queryID, String... anchorID) throws SQLMapperException
	{
		Query query = load(xmlFile).get(queryID);
		if (query == null)
			throw new SQLMapperException("Unknown query " + queryID + " in " + xmlFile);
		return new GenericQueryHandler(query, Arrays.asList(anchorID));
	}

	/**
	 * Synchronized because files is a plain HashMap. A file is parsed once; a file that fails to
	 * load is not cached, so the next call tries again.
	 */
	private static synchronized Map<String, Query> load(String xmlFile) throws SQLMapperException
	{
		Map<String, Query> queries = files.get(xmlFile);
		if (queries != null)
			return queries;
		try (InputStream in = SQLQueryMapper.class.getClassLoader().getResourceAsStream(xmlFile)) {
			if (in == null)
				throw new SQLMapperException("Unknown query file " + xmlFile);
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("query");
			queries = new HashMap<String, Query>();
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e = (Element) list.item(i);
				// With a repeated id, the last query of the file wins.
				queries.put(e.getAttribute("id"), new Query(e));
			}
		} catch (SQLMapperException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLMapperException(e);
		}
		files.put(xmlFile, queries);
		return queries;
	}

	/**
	 * A query of a file: its wiring policy, its rupture column and its SQL pieces
	 */
	private static class Query {

		final String wiring;
		final String rupture;
		// Each piece: the id of its anchor (null out of anchors), its SQL
		final List<String[]> pieces = new ArrayList<String[]>();

		Query(Element e)
		{
			wiring = e.getAttribute("wiring");
			rupture = e.getAttribute("rupture");
			// Anchor elements and text, CDATA included since it is Text, keep their document
			// order; comments are dropped.
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					pieces.add(new String[] {((Element) n).getAttribute("id"), n.getTextContent()});
				else if (n instanceof Text)
					pieces.add(new String[] {null, n.getTextContent()});
		}
	}

	/**
	 * A setter of a bean class and what wires it: a result column, or the class of a linked bean
	 */
	private static class Setter {

		final Method method;
		final int column;
		final Class<?> link;
		final boolean list;

		Setter(Method method, int column, Class<?> link)
		{
			this.method = method;
			this.column = column;
			this.link = link;
			// A list setter is a linked one taking a List; it gets a fresh list instead of a
			// single linked bean.
			this.list = link != void.class && List.class.isAssignableFrom(method.getParameterTypes()[0]);
		}

		/**
		 * Works out the setters of a class (methods, annotations, column labels)
		 */
		static List<Setter> of(Class<?> c, ResultSetMetaData meta) throws SQLException
		{
			List<Setter> setters = new ArrayList<Setter>();
			for (Method m : c.getMethods())
			{
				if (!m.getName().startsWith("set") || m.getParameterCount() != 1)
					continue;
				SQLind a = m.getAnnotation(SQLind.class);
				// Without an annotated column, setFoo looks for the label Foo, case ignored.
				String name = a != null && !a.column().isEmpty() ? a.column() : m.getName().substring(3);
				int column = 0;
				for (int i = 1; i <= meta.getColumnCount(); i++)
					if (meta.getColumnLabel(i).equalsIgnoreCase(name))
						column = i;
				Class<?> link = a != null ? a.link() : void.class;
				if (column > 0 || link != void.class)
					setters.add(new Setter(m, column, link));
			}
			return setters;
		}

		/**
		 * Sets the column value of the record, a number converted to the setter's type (HSQLDB gives Double for REAL)
		 */
		void set(Object bean, ResultSet rs) throws Exception
		{
			Object value = rs.getObject(column);
			// A SQL NULL leaves the setter uncalled, so the bean keeps its default value.
			if (value == null)
				return;
			Class<?> type = method.getParameterTypes()[0];
			// A primitive type is never an instance, so numbers going to a primitive setter are
			// always converted, and invoke unboxes them. Narrowing drops digits: 2.7 to int gives
			// 2. Other types pass unchanged.
			if (value instanceof Number && !type.isInstance(value))
			{
				Number n = (Number) value;
				if (type == Float.class || type == float.class)
					value = n.floatValue();
				else if (type == Double.class || type == double.class)
					value = n.doubleValue();
				else if (type == Long.class || type == long.class)
					value = n.longValue();
				else if (type == Integer.class || type == int.class)
					value = n.intValue();
			}
			method.invoke(bean, value);
		}
	}

	/**
	 * What a query does with each record and at the end of its results
	 */
	public interface QueryBehavior {

		void processRecord(ResultSet rs) throws Exception;

		void processEnd() throws Exception;

	}

	/**
	 * A query ready to run, with its own parameters
	 */
	public static class GenericQueryHandler {

		private final Query query;
		private final List<String> anchorID;
		private final Map<String, Object> parameters = new HashMap<String, Object>();
		private final Map<String, String> injections = new HashMap<String, String>();
		// SQL of the running query, key of the transfo cache
		private String sql;

		GenericQueryHandler(Query query, List<String> anchorID)
		{
			this.query = query;
			this.anchorID = anchorID;
		}

		/**
		 * Gives the value of a bind parameter :name
		 */
		public void setParameter(String name, Object value)
		{
			parameters.put(name, value);
		}

		/**
		 * Gives the text that replaces ${name} in the SQL
		 */
		public void setInjection(String name, String text)
		{
			injections.put(name, text);
		}

		/**
		 * Runs the query: one call of the behavior per record, one at the end of the results
		 * @throws SQLMapperException when a parameter is not set or the query fails
		 */
		public void execute(Connection cnx, QueryBehavior behavior) throws SQLMapperException
		{
			StringBuilder text = new StringBuilder();
			// Pieces outside anchors are always kept; an anchor's piece only when its id is
			// passed.
			for (String[] piece : query.pieces)
				if (piece[0] == null || anchorID.contains(piece[0]))
					text.append(piece[1]);
			// quoteReplacement keeps $ and \ of the injected text literal.
			Matcher m = PARAMETER.matcher(INJECTION.matcher(text).replaceAll(r -> Matcher.quoteReplacement(injections.getOrDefault(r.group(1), r.group()))));
			List<Object> values = new ArrayList<Object>();
			// One value per occurrence: a name used twice fills two ? in order. A parameter set to
			// null counts as set.
			while (m.find())
			{
				if (!parameters.containsKey(m.group(1)))
					throw new SQLMapperException("Parameter " + m.group(1) + " is not set");
				values.add(parameters.get(m.group(1)));
			}
			// Kept in a field as the transfo cache key.
			sql = m.replaceAll("?");
			try (PreparedStatement ps = cnx.prepareStatement(sql)) {
				for (int i = 0; i < values.size(); i++)
					ps.setObject(i + 1, values.get(i));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						behavior.processRecord(rs);
				}
				// Reached only once all records are read; any exception skips it and is wrapped.
				behavior.processEnd();
			} catch (Exception e) {
				throw new SQLMapperException(e);
			}
		}

		/**
		 * Wires the records to beans of type T: a new bean at each rupture of the query,
		 * a new bean in its linked lists at each record (a sub rupture)
		 */
		public abstract class BeanWiringBehavior<T> implements QueryBehavior {

			private final Class<T> type;
			private T bean;
			private Object ruptureValue;
			// Linked lists of the current bean
			private final Map<Setter, List<Object>> lists = new HashMap<Setter, List<Object>>();

			public BeanWiringBehavior(Class<T> type)
			{
				this.type = type;
			}

			public abstract void doForEachRupture(T bean);

			public abstract void doForEachSubRupture(Object bean);

			public abstract void doForEachRecord(T bean);

			public void processRecord(ResultSet rs) throws Exception
			{
				// Only consecutive rows sharing the rupture value form one bean; two NULLs count
				// as equal.
				Object value = rs.getObject(query.rupture);
				if (bean == null || !Objects.equals(value, ruptureValue))
				{
					// Must come before wire: it hands over the previous bean and sets bean to
					// null, which is how wire knows to register the new bean's lists.
					processEnd();
					lists.clear();
					ruptureValue = value;
					bean = type.cast(wire(type, rs));
				}
				// Also runs for the record that opened the rupture, so each record adds one
				// element to every list.
				for (Map.Entry<Setter, List<Object>> e : lists.entrySet())
				{
					Object sub = wire(e.getKey().link, rs);
					e.getValue().add(sub);
					doForEachSubRupture(sub);
				}
				doForEachRecord(bean);
			}

			public void processEnd()
			{
				if (bean != null)
					doForEachRupture(bean);
				// Reset so a second call does not hand over the same bean again.
				bean = null;
			}

			private Object wire(Class<?> c, ResultSet rs) throws Exception
			{
				// Needs a no-arg constructor. Linked beans are always created, even when all their
				// columns are NULL.
				Object o = c.getDeclaredConstructor().newInstance();
				for (Setter s : setters(c, rs))
					if (s.list)
					{
						List<Object> list = new ArrayList<Object>();
						s.method.invoke(o, list);
						// Only the lists of the rupture's beans are filled record by record
						if (bean == null)
							lists.put(s, list);
					}
					else if (s.link != void.class)
						s.method.invoke(o, wire(s.link, rs));
					else
						s.set(o, rs);
				return o;
			}

			private List<Setter> setters(Class<?> c, ResultSet rs) throws SQLException
			{
				// Without transfo wiring, setters are worked out again on every record.
				if (!"transfo".equals(query.wiring))
					return Setter.of(c, rs.getMetaData());
				// The key holds the SQL as built, so anchors and injections giving other columns
				// get their own entry. Two threads may both compute a missing entry; the later put
				// wins.
				String key = sql + "#" + c.getName();
				List<Setter> setters = transfoCache.get(key);
				if (setters == null)
				{
					setters = Setter.of(c, rs.getMetaData());
					transfoCache.put(key, setters);
				}
				return setters;
			}
		}
	}

	/**
	 * Error of a query: unknown file or query, parameter not set, SQL failure
	 */
	public static class SQLMapperException extends Exception {

		private static final long serialVersionUID = 1L;

		public SQLMapperException(String message)
		{
			super(message);
		}

		public SQLMapperException(Throwable cause)
		{
			super(cause);
		}
	}

}
