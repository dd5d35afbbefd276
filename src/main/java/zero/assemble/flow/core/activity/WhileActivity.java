/*
 * Loop wrapper that repeats an inner composite while a boolean condition holds. The condition is
 * tested before the first pass and again each time the inner composite reports that a pass has
 * finished. Each new pass re-initializes the children and restarts the inner composite from its
 * first child.
 */
package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.expression.ExpressionHelper;

public class WhileActivity extends CompositeActivityDelegate {

	private static final long serialVersionUID = 2231147299716077171L;

	private Expression condition;

	public WhileActivity(CompositeActivity inner) {
		super(inner);
	}

	public WhileActivity(CompositeActivity inner, Expression condition) {
		super(inner);
		this.condition = condition;
	}

	public Expression getCondition() {
		return condition;
	}

	public void setCondition(Expression expression) {
		this.condition = expression;
	}

	@Override
	public List<Activity> nextChildren(ActivityContext activityContext, Activity child) {
        VariableResolver variableResolver = activityContext.getFlowContext().getVariableResolver();
		try {
			// The condition is tested before any child runs only at the start (child null), so a
			// false condition completes the loop without running any children.
			if (child == null && !ExpressionHelper.evalBoolean(variableResolver, condition)) {
				return null;
			}
			List<Activity> result = inner.nextChildren(activityContext, child);
			// The condition is evaluated only after a pass returns null, so while it is true a new
			// pass starts right away.
			while (result == null && ExpressionHelper.evalBoolean(variableResolver, condition)) {
				initilazeChildren( activityContext);
				result = inner.nextChildren(activityContext, null);
			}
			return result;
		} catch (ExpressionException ex) {
			throw new FlowException("Failed to evaluate condition expression \""
					+ condition.getExpression() + "\" of while activity \""
					+ this.getName() + "\": " + ex.getMessage(), ex);
		}
	}

	public String getType() {
		return "while";
	}
}
