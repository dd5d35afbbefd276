/*
 * Leaf node of a query condition tree, built from keyword arguments. and and or combine it with
 * another provider into a new two-child ConditionAnd or ConditionOr. getSql turns the keyword map
 * into a where string plus a flat parameter list through the database's keyword parser.
 */
package zero.resource.conditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.resource.Type;
import zero.resource.backends.sql.Database;

public class Condition implements SqlProvider {

    private static final String PARAMS = "params";
    private static final String SPACE_AND_SPACE = " AND ";
    private static final String WHERE = "where";

    private static final String CLASS_NAME = ConditionAnd.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    /**
     * Keyword query handed to the database parser; it is the empty map when the no-argument
     * constructor is used.
     */
    Map<String, Object> kwargs = null;

    public Condition() {

        String METHOD_NAME = "Condition";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
        }

        this.kwargs = Collections.emptyMap();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

    public Condition(Map<String, Object> kwargs) {

        String METHOD_NAME = "Condition";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        this.kwargs = kwargs;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }

    }

    public SqlProvider or(SqlProvider rhs) {

        String METHOD_NAME = "or";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, rhs);
        }

        // Builds a fresh two-element node holding this and rhs; unlike the operator classes, this
        // class never merges into an existing node.
        ArrayList<SqlProvider> args = new ArrayList<SqlProvider>(2);
        args.add(this);
        args.add(rhs);

        SqlProvider result = new ConditionOr(args);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    public SqlProvider and(SqlProvider rhs) {

        String METHOD_NAME = "and";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, rhs);
        }

        ArrayList<SqlProvider> args = new ArrayList<SqlProvider>(2);
        args.add(this);
        args.add(rhs);

        SqlProvider result = new ConditionAnd(args);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    public Map<String, Object> getSql(Type type) {

        String METHOD_NAME = "getSql";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, type);
        }

        // parseKeywordQuery returns a where list of clauses and a params list that may nest; both
        // entries are overwritten in place below.
        Map<String, Object> where_param = Database.getDatabase().parseKeywordQuery(kwargs, type);
        // Clauses are joined with AND, e.g. [a = ?, b = ?] becomes a = ? AND b = ?.
        where_param.put(WHERE, DefaultGroovyMethods.join((List)DefaultGroovyMethods.get(where_param, WHERE, null), SPACE_AND_SPACE));
        // Nested parameter lists are flattened into one list, keeping their order, e.g.
        // [[1],[2,3]] becomes [1,2,3].
        where_param.put(PARAMS, DefaultGroovyMethods.flatten((List) where_param.get(PARAMS)));

        Map<String, Object> result = where_param;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }      

}
