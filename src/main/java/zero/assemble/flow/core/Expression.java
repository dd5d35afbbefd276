package zero.assemble.flow.core;

import java.io.Serializable;
import java.util.Collection;

/** Evaluates a string to object */
public interface Expression extends Serializable {

	/**
	 * Evaluate an expression using the specified resolver
	 * @param <T>
	 *            the result type
	 * @param resolver
	 *            the variable resolver
	 * @return the result
	 * @throws ExpressionException
	 *             for any evaluation error
	 */
	public <T> T eval(VariableResolver resolver);

	/**
	 * Get the expression string
	 * @return the expression string
	 */
	public String getExpression();

	/**
	 * Get expression data dependencies or names of all required variables in
	 * order to evaluation of this expression.
	 * @return the collection with all variables names
	 */
	public Collection<String> getDataDependencies();
}
