/*
 * Wraps another SQL condition and renders its negation, reusing the inner condition's parameters
 * in their original order.
 */
package zero.resource.conditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.resource.Type;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/** The negation of a condition: "NOT (inner)" with the inner parameters. */
public class ConditionNot extends Condition {

    private static final String PARAMS = "params";
    private static final String WHERE = "where";

    private final SqlProvider inner;

    public ConditionNot(SqlProvider inner) {
        this.inner = inner;
    }

    public Map<String, Object> getSql(Type type) {
        Map<String, Object> where_params = inner.getSql(type);
        Object where = where_params.get(WHERE);
        List params = (List) where_params.get(PARAMS);
        // A list of clauses is joined with AND first, so the whole conjunction is negated: [a=?,
        // b=?] becomes NOT (a=? AND b=?).
        if (where instanceof List) {
            where = DefaultGroovyMethods.join((List) where, " AND ");
        }
        // An empty inner clause yields an empty where and no params rather than a bare NOT ().
        if (!Truth.check(where)) {
            return MapFactory.create(WHERE, new ArrayList(), PARAMS, new ArrayList());
        }
        // Nested parameter lists are flattened so values line up with placeholders; a null list
        // gives no params.
        return MapFactory.create(WHERE, "NOT (" + where + ")", PARAMS, DefaultGroovyMethods.flatten(params == null ? new ArrayList() : params));
    }

    public String toString() {
        return getClass().getName() + "[" + inner + "]";
    }
}
