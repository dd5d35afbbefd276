package zero.assemble.flow.management.handler;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

import zero.assemble.flow.manager.FlowInstanceInfo;
import zero.assemble.flow.manager.FlowInstanceInfoComparator;
import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * Class for handling monitoring of executing flow instances.  
 */
public class MonitorHandler {


    /**
     * Handling of GET method on the monitor resource. This method will follow different path of execution depending on
     * whether the information is provided to retrieve all flow instances, or just one variable of a flow instance. 
     * @throws FileNotFoundException
     */
    public void onGET() throws FileNotFoundException {
        // The instance ID comes from the event, not from the request parameters, while the
        // variable name below is a request parameter.
        String flowId = (String) GlobalContext.zget("/event/flowId");

        if (null == flowId) {

            // Get the list of all instances
            List<FlowInstanceInfo> infoList = FlowManager.instance.findAllInstances(true);

            // sort the list
            Collections.sort(infoList, new FlowInstanceInfoComparator());

            GlobalContext.zput("/request/view", "flowmonitor/flowinfo.gt");
            GlobalContext.zput("/request/flow/output", infoList);

            ViewEngine.render();

        } else {

            String variableName = (String) GlobalContext.zget("/request/params/variable");

            // An ID without a variable name is rejected. The full list is served only when no ID
            // is present.
            if (variableName == null) {
                throw new RuntimeException("Invalid resource accessing under flow instance: " + flowId);
            }

            FlowInstanceInfo info = FlowManager.instance.retrieveInstanceInfo(flowId, true);

            if (info == null) {
                // A missing instance is reported as not found, unlike the other invalid requests.
                throw new FileNotFoundException("Flow instance is not found :" + flowId);                
            }

            Object value = info.getVariables().get(variableName);

            // This also rejects a variable that is absent or null, since null is never an instance
            // of Node.
            if (!(value instanceof Node)) {
                throw new RuntimeException("Invalid access on flow instance: " + flowId);
            }

            // The "XML" view renders the DOM node placed under /request/xml/output.
            GlobalContext.zput("/request/view", "XML");
            GlobalContext.zput("/request/xml/output", value);
            ViewEngine.render();
        }
    }

}
