package zero.assemble.flow.expression;

import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.VariableResolver;

/**
 * Evaluates flow expressions against the flow variables.
 */
public class ExpressionHelper {

    /**
     * Evaluates an expression as a statement.
     * 
     * @throws zero.assemble.flow.core.ExpressionException
     *             for any evaluation error
     */
    public static Object eval(VariableResolver resolver, Expression expression) {
        return expression.eval(resolver);
    }

    /**
     * Evaluates an expression as a condition, with Groovy truth (null, 0, "" and empty collections
     * are false).
     * 
     * @throws zero.assemble.flow.core.ExpressionException
     *             for any evaluation error
     */
    public static boolean evalBoolean(VariableResolver resolver, Expression expression) {
        return DefaultTypeTransformation.castToBoolean(expression.eval(resolver));
    }
}
