/*
 * Unchecked exception that carries the Expression whose evaluation failed, along with a message, a
 * cause or both; getExpressionString reads the text back from that expression.
 */
package zero.assemble.flow.core;

/** Represents an expression exception */
public class ExpressionException extends RuntimeException {
	private static final long serialVersionUID = -3077825938855310175L;

	private Expression expression = null;

	public ExpressionException(Expression expr, String message) {
		super(message);
		expression = expr;
	}

	public ExpressionException(Expression expr, Throwable throwable) {
		super(throwable);
		expression = expr;
	}

	public ExpressionException(Expression expr, String message, Throwable throwable) {
		super(message, throwable);
		expression = expr;
	}

	public Expression getExpression() {
		return expression;
	}

	public String getExpressionString() {
		// Reads through the stored expression, so if a constructor was given null this throws.
		return expression.getExpression();
	}
}
