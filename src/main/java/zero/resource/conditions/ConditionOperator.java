/*
 * Base for the AND and OR nodes. It holds child providers and an operator string set by the
 * subclass. getSql renders each child recursively, joins their clauses with the operator inside
 * parentheses, and concatenates their parameters in child order.
 */
package zero.resource.conditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.resource.Type;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

public abstract class ConditionOperator implements SqlProvider {

    private static final String FORMAT_PARANTHESES = ("(%s)");
    private static final String PARAMS = "params";
    private static final String WHERE = "where";

    private static final String CLASS_NAME = ConditionOperator.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    protected String operator = null;
    /**
     * Children of this node; getSql ignores elements that are not SqlProvider instances.
     */
    protected List args = null;

    public ConditionOperator(List args) {

        String METHOD_NAME = "ConditionOperator";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, args);
        }

        this.args = args;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
        }

    }
    
    public Map<String, Object> getSql(Type type) {

        String METHOD_NAME = "getSql";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, type);
        }

        List where = new ArrayList();
        List params = new ArrayList();

        for (Object val : args) {
            if (val instanceof SqlProvider) {
                Map<String, Object> where_params = ((SqlProvider)val).getSql(type);
                // A child whose where fails Truth.check is dropped together with its params, which
                // keeps the values aligned with the clauses that are kept.
                if (Truth.check(where_params.get(WHERE))) {
                    where.add(where_params.get(WHERE));
                    params.add(where_params.get(PARAMS));
                }
            }
        }

        Map<String, Object> result;

		// Example with AND: children giving a = ? and (b = ? OR c = ?) produce (a = ? AND (b = ?
		// OR c = ?)), and params [[1],[2,3]] flatten to [1,2,3].
		if (Truth.check(where)) {
            params = DefaultGroovyMethods.flatten(params);
            String where_clause = DefaultGroovyMethods.join(where, operator);
            where_clause = String.format(FORMAT_PARANTHESES, where_clause);

            result = MapFactory.create(new Object[]{WHERE, where_clause, PARAMS, params});
        } else {
            // With no usable child, where is an empty list rather than a string and params is
            // empty, so callers get a different type for where in this branch.
            result = MapFactory.create(new Object[]{WHERE, new ArrayList(), PARAMS, params});
        }

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    public String toString() {
        
        String METHOD_NAME = "toString";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
        }

        StringBuilder buffer = new StringBuilder();
        
        // Renders as the runtime class name followed by the child list, e.g.
        // zero.resource.conditions.ConditionAnd[...].
        buffer.append(this.getClass().getName());
        buffer.append(this.args);

        String result = buffer.toString();

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }
}
