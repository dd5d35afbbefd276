package zero.assemble.flow.expression;

import java.util.Collection;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.VariableResolver;

/**
 * One copy of an assign activity: evaluates the source expression and sets the target variable to
 * its value.
 */
public class CopyExpression implements Expression {

    private static final long serialVersionUID = 1L;

    private final String to;

    private final Expression from;

    public CopyExpression(String to, Expression from) {
        this.to = to;
        this.from = from;
    }

    @SuppressWarnings("unchecked")
    public <T> T eval(VariableResolver resolver) {
        Object value = from.eval(resolver);
        resolver.setVariable(to, value);
        return (T) value;
    }

    public String getExpression() {
        return to + " = " + from.getExpression();
    }

    public Collection<String> getDataDependencies() {
        return from.getDataDependencies();
    }
}
