package org.torrevio.commons.utils.jdo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * Class containing methods that helps creating a Query. This allows having a
 * more clean code as Query string can be defined on separate lines as
 * parameters in order to avoid spaces or circumstances needed on each query
 * clause. Also individual parts of the filter can be returned to be treat on
 * an external method. Those parts can be associated with others
 */
public class JdoQueryHelper {
	//Attributes
	private Query q;
	private StringBuffer declaredParameters = new StringBuffer();
	private StringBuffer declaredVariables = new StringBuffer();
	private StringBuffer filter = new StringBuffer();
	private List<Object> values = new ArrayList<Object>();
	private List<String> paramNames = new ArrayList<String>();
	private List<String> subqueryRefs;
	private boolean processed;
	/**
	 * @uml.property  name="open"
	 */
	private int open = 0;
	/**
	 * @uml.property  name="closed"
	 */
	private int closed = 0;
	/**
	 * @uml.property  name="id"
	 */
	private int id;
	/**
	 * @uml.property  name="nextId"
	 */
	static private int nextId = 0;

	/**
	 * Constructor
	 *
	 */
	private JdoQueryHelper(Query q) {
		this.q = q;
		// Queries made at once by several threads still get ids of their own.
		synchronized (JdoQueryHelper.class) {
			id = nextId++;
		}
	}

	/**
	 * Adds a '(' to the filter. <br/>
	 * Illegal uses:
	 *   - q.openParenthesis().orParams("param = %s", "");
	 *   - q.orParams("param = %s", "").openParenthesis();
	 *
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper openParenthesis() {
		processed = false;
		open++;
		filter.append("(");
		return this;
	}

	/**
	 * Adds a ')' to the filter.
	 * If a parenthesis are closed immediately after their open, they are deleted.
	 * If a parenthesis if closed immediately after a and or or, such operators are deleted instead.
	 *
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper closeParenthesis() {
		processed = false;
		if (filter.toString().endsWith(" || ") || filter.toString().endsWith(" && ")) {
			filter.setLength(filter.length() - 4);
		}
		if (open > closed) {
			filter.append(")");
			closed++;
		}
		if (filter.toString().endsWith("()")) {
			filter.setLength(filter.length() - 2);
		}
		return this;
	}

	/**
	 * Building method for the query filter. This involves deleting obsolete or useless OR or AND operators;
	 * @return The filter
	 */
	private String getFilter() {
		if (filter.toString().endsWith(" || ") || filter.toString().endsWith(" && ")) {
			filter.setLength(filter.length() - 4);
		}
		if (filter.indexOf(" || ") == 0 || filter.indexOf(" && ") == 0) {
			filter.delete(0, 4);
		}
		filter = new StringBuffer(filter.toString().replaceAll("\\Q( || \\E", "(").replaceAll("\\Q( && \\E", "("));
		return filter.toString();
	}

	/**
	 * Building method for the query parameter list. This avoids the last comma and space;
	 * @return The param list
	 */
	private String getDeclaredParameters() {
		if (declaredParameters.toString().endsWith(", ")) {
			declaredParameters.setLength(declaredParameters.length() - 2);
		}
		return declaredParameters.toString();
	}

	/**
	 * Building method for the query variable list. This avoids the last comma and space;
	 * @return The variable list
	 */
	private String getDeclaredVariables() {
		if (declaredVariables.toString().endsWith(", ")) {
			declaredVariables.setLength(declaredVariables.length() - 2);
		}
		return declaredVariables.toString();
	}

	/**
	 * Adds a clause separated by an OR operator. The clause is a parameterized String,
	 * then the parameters are given as parameter of this method (the same parameters as
	 * String.format()).<br/>
	 * Example:<br/>
	 *   - or("someField = '%s'", "someValue");  ->  " || someField = 'someValue'"<br/>
	 *
	 * @param parameterizedString -- the clause text with the param format
	 * @param args -- the parameters to make the string be inserted to the param format
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper or(String parameterizedString, Object... args) {
		processed = false;
		filter.append(" || ").append(String.format(parameterizedString, args));
		return this;
	}

	/**
	 * Adds a clause separated by an AND operator. The clause is a parameterized String,
	 * then the parameters are given as parameter of this method (the same parameters as
	 * String.format()).<br/>
	 * Example:<br/>
	 *   - and("someField = '%s'", "someValue");  ->  " && someField = 'someValue'"<br/>
	 *
	 * @param parameterizedString -- the clause text with the param format
	 * @param args -- the parameters to make the string be inserted to the param format
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper and(String parameterizedString, Object... args) {
		processed = false;
		filter.append(" && ").append(String.format(parameterizedString, args));
		return this;
	}

	/**
	 * Adds an AND operator to the filter.
	 *
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper and() {
		processed = false;
		filter.append(" && ");
		return this;
	}

	/**
	 * Adds an OR operator to the filter.
	 *
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper or() {
		processed = false;
		filter.append(" || ");
		return this;
	}

	/** Adds a parameterized clause to the filter separated with an AND operator.
	 * Since a named query is used this method adds the parameter name to the statement.
	 * All the parameters are in the format <pre>"arg%dParam_%d_"</pre> (value index, query id)
	 *
	 * @param parameterizedString - string expression to be added as filter with a param list format
	 * @param args - parameters (in generic type Object) for the parameterizedString
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper andParams(String parameterizedString, Object... args) {
		processed = false;
		Object[] params = appendParams(args);
		filter.append(" && ").append(String.format(parameterizedString, params));
		return this;
	}

	/** Adds a parameterized clause to the filter separated with an OR operator.
	 * Since a named query is used this method adds the parameter name to the statement.
	 * All the parameters are in the format <pre>"arg%dParam_%d_"</pre> (value index, query id)
	 *
	 * @param parameterizedString - string expression to be added as filter with a param list format
	 * @param args - parameters (in generic type Object) for the parameterizedString
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper orParams(String parameterizedString, Object... args) {
		processed = false;
		Object[] params = appendParams(args);
		filter.append(" || ").append(String.format(parameterizedString, params));
		return this;
	}
/** Adds a parameterized clause to the filter.
	 * Since a named query is used this method adds the parameter name to the statement.
	 * All the parameters are in the format <pre>"arg%dParam_%d_"</pre> (value index, query id)
	 *
	 * @param parameterizedString - string expression to be added as filter with a param list format
	 * @param args - parameters (in generic type Object) for the parameterizedString
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper params(String parameterizedString, Object... args) {
		processed = false;
		Object[] params = appendParams(args);
		filter.append(String.format(parameterizedString, params));
		return this;
	}

	/**
	 * Parameterized method that modifies in a handy way the parameters of this object
	 * since the non-subquery parameters have the specific format of arg%dParam_%d_. That's
	 * the reason of this method being the only responsable of the operations needed on the fields.
	 *
	 * @param args the parameter values
	 * @return the generated parameter names, or null if args is null
	 */
	private String[] appendParams(Object... args) {
		String[] params = null;
		if (args != null) {
			params = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				params[i] = String.format("arg%dParam_%d_", values.size(), id);
				paramNames.add(params[i]);
				values.add(args[i]);
				// Through appendDeclaredParameters, which puts back the comma that a flush took off.
				appendDeclaredParameters(String.format("%s %s, ", (args[i] != null ? args[i].getClass().getName() : Object.class.getName()), params[i]));
			}

		}
		return params;
	}

	/**
	 * Returns the Values attribute of this object in an array of Objects.
	 *
	 * @return an array containing al the input parameters this query would use
	 */
	protected Object[] getValuesArray() {
		return values.toArray();
	}

	/**
	 * Gets the query instance flushing all the strings previously generated
	 *
	 * @return The query instance
	 */
	protected Query flushQuery() {
		if (!processed) {
			processed = true;
			q.setFilter(getFilter());
			q.declareParameters(getDeclaredParameters());
			q.declareVariables(getDeclaredVariables());
		}
		return q;
	}

	/**
	 * Proxy constructor for the <code>Query</code> object. Allows monitoring and changing the
	 * strings that compose the filter.
	 * @param  pm   -- persistence manager
	 * @param clazz -- class of the entity the query will look for
	 * @return QueryHelper instance with the <code>Query</code> inside
	 */
	static public JdoQueryHelper newQuery(PersistenceManager pm, Class<?> clazz) {
		return new JdoQueryHelper(pm.newQuery(clazz));
	}

	/**
	 * Adds a subquery as one of the and argument of the filter.
	 *
	 * @param parameterizedString the clause text, formatted with the subquery result variable name
	 * @param subQuery the query to be used as subquery in this query
	 * @param subQueryResultVariableClass the class the variable look for by the subquery
	 * @param subQueryResultVariableName the name of the variable the subquery look for (this name identifies the parameter on the parent method call)
	 * @param fromOuterProperty an expression to be abble to use the property given by the subquery
	 * @return The same instance for chaining
	 */
	synchronized public JdoQueryHelper andSubquery(String parameterizedString, JdoQueryHelper subQuery, Class<?> subQueryResultVariableClass, String subQueryResultVariableName, String fromOuterProperty) {
		processed = false;
		List<String> refList = new ArrayList<String>();
		String varDeclaration = String.format("%s %s", subQueryResultVariableClass.getName(), subQueryResultVariableName);
		appendDeclaredVariables(varDeclaration);
		filter.append(" && ").append(String.format(parameterizedString, subQueryResultVariableName));
		appendDeclaredParameters(subQuery.declaredParameters.toString());
		appendDeclaredVariables(subQuery.declaredVariables.toString());
		values.addAll(subQuery.values);
		// One outer expression for each parameter that the subquery declares, in its order: a value
		// parameter by its own name (declared here too), a reference by its outer expression.
		Iterator<String> outerRefs = subQuery.subqueryRefs != null ? subQuery.subqueryRefs.iterator() : null;
		for (String paramName : subQuery.paramNames) {
			refList.add(paramName.matches("arg\\d+Param_\\d+_") ? paramName : outerRefs.next());
		}
		q.addSubquery(subQuery.flushQuery(), varDeclaration, fromOuterProperty, refList.toArray(new String[refList.size()]));
		return this;
	}

	/**
	 * Adds a parameter reference to the outter query (when this query is used as a subquery)
	 *
	 * @return The same instance for chaining
	 * @see JdoQueryHelper.andSubquery
	 */
	synchronized public JdoQueryHelper andSubqueryRef(Class<?> paramClass, String paramName, String outterQueryRef) {
		processed = false;
		paramNames.add(paramName);
		appendDeclaredParameters(String.format("%s %s, ", paramClass.getName(), paramName));
		if (subqueryRefs == null) {
			subqueryRefs = new ArrayList<String>();
		}
		subqueryRefs.add(outterQueryRef);
		return this;
	}

	@Override
	public String toString() {
		return String.format("\nfilter: %s\ndeclaredParameters: %s\ndeclaredVariables: %s\nvalues: %s", filter, declaredParameters, declaredVariables, values);
	}

	//Part of the interface to the Query

	/**
	 * Proxy setter for the <code>Query</code> result field.
	 * @param  result -- result string
	 */
	public void setResult(String result) {
		flushQuery();
		q.setResult(result);
	}

	/**
	 * Proxy execution of the <code>Query</code> object.
	 * @return The result of the query
	 */
	public Object execute() {
		flushQuery();
		return q.executeWithArray(getValuesArray());
	}

	/**
	 * Proxy setter for the <code>Query</code> ordering field.
	 * @param  ord -- ordering string
	 */
	public void setOrdering(String ord) {
		flushQuery();
		q.setOrdering(ord);
	}

	/**
	 * Proxy setter for the <code>Query</code> range field.
	 * @param  rangeStart -- the range start
	 * @param  rangeEnd -- the range end
	 */
	public void setRange(long rangeStart, long rangeEnd) {
		flushQuery();
		q.setRange(rangeStart, rangeEnd);
	}

	/**
	 * Proxy deletion of all entities obtained by de query of the <code>Query</code> object.
	 * @return Number of deleted keys
	 */
	public long deletePersistentAll() {
		flushQuery();
		return q.deletePersistentAll(getValuesArray());
	}

	/**
	 * Adds the filter of a given query to this one with an and operation.
	 *
	 * @param otherQuery the query whose filter, parameters and variables are added
	 */
	public void andFilter(JdoQueryHelper otherQuery) {
		// The other query's parameters are numbered after this query's own values.
		int offset = values.size();
		String otherQueryFilter = changeParamId(otherQuery.getFilter(), otherQuery.id, id, offset);
		String otherDeclaredParameters = changeParamId(otherQuery.declaredParameters.toString(), otherQuery.id, id, offset);
		String otherDeclaredVariables = changeParamId(otherQuery.declaredVariables.toString(), otherQuery.id, id, offset);

		// The filter is already formatted: its percent signs are kept as they are.
		and(otherQueryFilter.replace("%", "%%"));
		appendDeclaredParameters(otherDeclaredParameters);
		appendDeclaredVariables(otherDeclaredVariables);
		values.addAll(otherQuery.values);
		for (String paramName : otherQuery.paramNames) {
			paramNames.add(changeParamId(paramName, otherQuery.id, id, offset));
		}
		if (otherQuery.subqueryRefs != null) {
			if (subqueryRefs == null) {
				subqueryRefs = new ArrayList<String>();
			}
			subqueryRefs.addAll(otherQuery.subqueryRefs);
		}
	}

	private String changeParamId(String filterText, int idSrc, int idDst, int offset) {
		Matcher matcher = Pattern.compile(String.format("arg(\\d+)Param_%d_", idSrc)).matcher(filterText);
		StringBuffer replaced = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(replaced, String.format("arg%dParam_%d_", Integer.parseInt(matcher.group(1)) + offset, idDst));
		}
		matcher.appendTail(replaced);
		return replaced.toString();
	}

	private void appendDeclaredVariables(String otherDeclaredVariables) {
		if (declaredVariables.length() > 0 && !otherDeclaredVariables.trim().startsWith(",") && !declaredVariables.toString().trim().endsWith(",")) {
			declaredVariables.append(", ");
		}
		declaredVariables.append(otherDeclaredVariables);
	}

	private void appendDeclaredParameters(String otherDeclaredParameters) {
		if (declaredParameters.length() > 0 && !otherDeclaredParameters.trim().startsWith(",") && !declaredParameters.toString().trim().endsWith(",")) {
			declaredParameters.append(", ");
		}
		declaredParameters.append(otherDeclaredParameters);
	}

}
