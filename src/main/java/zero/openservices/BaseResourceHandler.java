/*
 * Shared base for handlers: names the handling subclass in a response header and offers an empty
 * body.
 */
package zero.openservices;

import zero.core.context.GlobalContext;

public class BaseResourceHandler {

    protected void setHandledByHeader(){
		// getClass gives the runtime subclass name, not this base class.
		GlobalContext.zput ("/request/headers/out/"+xHeader, this.getClass().getCanonicalName());
	}

    
    protected static final String xHeader = "X-HandledBy";
    
    protected static final byte[] EMPTY_RESPONSE = new byte[0];
    
}
