package zero.resource.conditions;

import java.util.Map;

import zero.resource.Type;

/**
 * A condition that renders as SQL for a type: getSql gives "where" (a clause, or a list of
 * clauses) and "params" (the values of its placeholders, in order).
 */
public interface SqlProvider {

    public Map<String, Object> getSql(Type type);

    public SqlProvider and(SqlProvider rhs);

    public SqlProvider or(SqlProvider rhs);
}
