/*
 * Condition that an activity waits on, tested against a flow context by match; register and cancel
 * do nothing by default.
 */
package zero.assemble.flow.core;

import java.io.Serializable;

public abstract class Trigger implements Serializable {

    private static final long serialVersionUID = -8339511800850584472L;


    public abstract boolean match(FlowContext ctx);


	public void register( FlowContext ctx ) {
	}
	
	public void cancel( FlowContext ctx ) {
	}
	
	public boolean isExternal(){
		return true;
	}
}
