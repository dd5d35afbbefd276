package zero.assemble.flow.management.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * Class for handling clean up of completed flow instances.  
 */
public class CleanupHandler {

    private static final String CLASS_NAME = CleanupHandler.class.getCanonicalName();
    
    private static final Logger logger = Logger.getLogger(CLASS_NAME, CleanupHandler.class.getPackage().getName() + ".messages");
    
    private static final int RESPONSE_STATUS_NO_CONTENT = 204;
    
     
    /**
     * Handling of POST method on the cleanup resource. This method will follow different path of execution depending on
     * whether the information is provided to clean up the specified flow instance, or just all completed flow
     * instances. 
    */
    public void onPOST() throws FileNotFoundException {
        String flowURI = (String) GlobalContext.zget("/request/params/flowURI");
        
        String flowID = (String) GlobalContext.zget("/request/params/flowID");        

        // The clean-up-all path runs only when both parameters are absent. If just one is
        // supplied, the other is passed on as null.
        if (flowURI == null && flowID == null) {
            FlowManager.instance.cleanUpAllCompletedFlowInstances();
            logger.log(Level.INFO, "REMOVED_ALL_COMPLETED_INSTANCES");

            // 204 means no body, so no view is set or rendered on this path.
            GlobalContext.zput("/request/status", RESPONSE_STATUS_NO_CONTENT);
        } else {

            // Logging and rendering happen only after the clean-up returns without throwing.
            FlowManager.instance.cleanUpFlowInstance(flowURI, flowID);
            logger.log(Level.INFO, "REMOVED_COMPLETED_INSTANCE", new Object[]{flowURI, flowID});
        
            GlobalContext.zput("/request/view", "flowadmin/cleanup.gt");        
            ViewEngine.render(); 
        }
    }

}
