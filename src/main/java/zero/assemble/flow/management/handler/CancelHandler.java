package zero.assemble.flow.management.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * Class for handling cancellation of a suspended flow instance.  
 */
public class CancelHandler {

    private static final String CLASS_NAME = CancelHandler.class.getCanonicalName();
    
    /**
     * Log messages are keys looked up in the package's "messages" resource bundle, with the URI
     * and ID filling in its parameters.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, CancelHandler.class.getPackage().getName() + ".messages");
    
    
    
    /**
     * Handling of POST method on the cancel resource. Cancels the flow instance identified by the flowURI and flowID
     * request parameters and renders the cancel view.
     * @throws FileNotFoundException
     */
    public void onPOST() throws FileNotFoundException {
        String flowURI = (String) GlobalContext.zget("/request/params/flowURI");
        
        String flowID = (String) GlobalContext.zget("/request/params/flowID");        

        // Neither parameter is checked for null here. If cancellation throws, nothing is logged
        // and no view is rendered.
        FlowManager.instance.cancelFlowInstance(flowURI, flowID);
        
        logger.log(Level.INFO, "CANCEL_SUSPENDED_INSTANCE", new Object[]{flowURI, flowID});
        
        GlobalContext.zput("/request/view", "flowadmin/cancel.gt");
        
        ViewEngine.render(); 
    }

}
