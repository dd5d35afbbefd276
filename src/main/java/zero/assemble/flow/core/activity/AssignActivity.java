/*
 * Activity that evaluates a list of copy expressions against the flow's variable resolver. Copies
 * are appended through addCopy, and execute evaluates them in insertion order. Because execute
 * returns true, the activity completes on its first call and never waits for a trigger. Each Copy
 * stores its to and from names, but only its expression is evaluated; the names are exposed only
 * through the getters.
 */
package zero.assemble.flow.core.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.expression.ExpressionHelper;

public class AssignActivity extends Activity {

	private static final long serialVersionUID = -4770635515177585905L;

	/**
	 * Creates a new Assign activity with the given name.
	 * @param name
	 */
	public AssignActivity(String name) {
		super(name);
	}
	
	public static class Copy implements Serializable {

		private static final long serialVersionUID = -333068170030898815L;
		
		private String to;
		private String from;
		private Expression copyExpr;
		
		public Copy(String to, String from, Expression copyExpr){
			this.to = to;
			this.from = from;
			this.copyExpr = copyExpr;
		}
		
		/**
		 * Any result of ExpressionHelper.eval is ignored, so the copy has an effect only through
		 * what evaluating copyExpr does to the resolver.
		 */
		void eval( VariableResolver resolver ){
			ExpressionHelper.eval( resolver, copyExpr);
		}
		
		public String getFrom(){
			return from;
		}
		
		public String getTo(){
			return to;
		}
		
		/**
		 * Delegates to the expression, so a Copy built with a null expression throws
		 * NullPointerException here.
		 */
		public Collection<String> getDataDependencies() {
			return copyExpr.getDataDependencies();
		}
	}

	private List<Copy> copyList = new ArrayList<Copy>();

	public Copy addCopy( String to, String from, Expression copyExpr ) {
		Copy copy = new Copy(to, from, copyExpr);
		copyList.add( copy);
		return copy;
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it alter what execute evaluates.
	 */
	public List<Copy> getCopy() {
		return copyList;
	}

	/**
	 * An exception from one copy stops the loop: earlier copies have already been applied and
	 * later ones are not run.
	 */
	public boolean execute(ActivityContext context) throws Exception {
		VariableResolver vr = context.getFlowContext().getVariableResolver();
		for( Copy copy: copyList ){
			copy.eval( vr);
		}
		return true;
	}

	public String getType() {
		return "assign";
	}
}
