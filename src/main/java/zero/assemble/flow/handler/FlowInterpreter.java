package zero.assemble.flow.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.manager.FlowInstanceInfo;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.utils.VDirectory;

/**
 * Runs a .flow handler for a request: a path holding an instance id (&lt;flowURI&gt;/&lt;flowID&gt;/)
 * resumes that instance (an unknown id fails, as a resume no activity can take does), a path with no id
 * starts a new instance of the file whose flow URI is the path (answered with a Location header of its
 * id path). The answer is the instance's id and state in the JSON view.
 */
public class FlowInterpreter implements Interpreter {

    public void invoke(HandlerInfo info) {
        String path = GlobalContext.zget("/request/path");
        String flowID = FlowIdCreator.retrieveFlowId(path);
        boolean resume = flowID != null;
        String flowURI = resume ? path.substring(0, path.indexOf("/" + flowID + "/")) : path;
        GlobalContext.zput(URIUtils.REQUEST_FLOW_PATH, flowURI);
        FlowContext ctx;
        try {
            ctx = resume ? FlowManager.instance.resumeFlowInstance(flowURI, flowID)
                    : FlowManager.instance.startFlowInstance(flowURI, VDirectory.getVFile(info.handler));
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        if (!resume) {
            GlobalContext.zput("/request/headers/out/Location", ctx.getFlowLocation() + "/");
        }
        FlowInstanceInfo instance = FlowManager.instance.retrieveInstanceInfo(ctx.getFlowID(), false);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("flowID", instance.getFlowID());
        answer.put("state", instance.getState());
        GlobalContext.zput("/request/json/output", answer);
        GlobalContext.zput("/request/view", "JSON");
    }
}
