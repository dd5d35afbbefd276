/*
 * Describes a flow definition: a root activity, activities found by name and a persistence policy,
 * with lifecycle hooks for initialize, passivate, activate and complete, and an error handler that
 * may throw FlowException.
 */
package zero.assemble.flow.core;

import java.io.Serializable;

public interface Flow extends Serializable{
    
    <T extends Activity> T getRoot();
    
    PersistPolicy getPersistPolicy();
    
    String getName();
    
    <T extends Activity> T getActivity(String name);
    
    void validate();
    
    void initialize( FlowContext context );
    
    void passivate( FlowContext context );
    
    void activate( FlowContext context );
    
    void complete( FlowContext context );
    
    void handleError( FlowContext context, Activity activity, Throwable ex) throws FlowException;
}
