package zero.assemble.flow.manager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.VariableResolver;

/**
 * The flow instance information.<br>
 * <br>
 * 
 * 
 */
public class FlowInstanceInfo {

    /**
     * The URL for flow instance.
     */
    private String flowUri;

    /**
     * the flow instance ID.
     */
    private String flowID;

    /**
     * The flow instance Uri.
     */
    private String instanceUri;

    /**
     * The state of the flow instance.
     */
    private FlowState state;

    /**
     * The variables and values of the flow instance variables.
     */
    private Map<String, Object> variables = null;

    /**
     * Content-Type of variables.
     */
    private Map<String, String> contentTypes = null;

    /**
     * Flow execution journal.
     */
    private List<Map<String, Object>> flowLogs = null;

    /**
     * Current running Activity name.
     */
    private String currentActivityName = null;

    /**
     * Flow template.
     */
    private File flowTemplate = null;

    /**
     * Constructor.<br>
     * The prerequisite of this method is that the context has been initialized.
     * 
     * @param context
     *            the FlowContext instance which states the flow instance
     * @param verbose
     *            true for verbose output which resides variables, activity execution information as well, otherwise
     *            only flow execution states are returned.
     */
    public FlowInstanceInfo(FlowContext context, boolean verbose) {
        // These values are read once at construction; later changes to the context's state are not
        // reflected here.
        this.instanceUri = context.getFlowLocation();
        this.flowUri = context.getFlowUri();
        this.flowID = context.getFlowID();
        this.state = context.getFlowState();
        this.flowLogs = context.getFlowLogs();
        this.flowTemplate = context.getFlowFile();

        // The name stays null when the context has no current activity.
        Activity currentActivity = context.getCurrentActivity();
        if (currentActivity != null) {
            currentActivityName = currentActivity.getName();
        }

        // Without verbose, variables and contentTypes stay null rather than empty. getVariables()
        // then returns null, and getContentType() returns null for every name.
        if (verbose) {
            this.variables = new HashMap<String, Object>();
            this.contentTypes = new HashMap<String, String>();

            VariableResolver variableResolver = context.getVariableResolver();
            for (Map.Entry<String, Object> entries : variableResolver.getVariables().entrySet()) {
                String variable = entries.getKey();
                // Built-in flow variables are skipped.
                if (variable.equals("FLOW_ID")
                        || variable.equals("FLOW_URI")
                        || variable.equals("FLOW_LOCATION")) {
                    continue;
                }

                // Values are stored as the resolver returns them, null values included.
                this.variables.put(variable, entries.getValue());

                // Variables without a "contentType" metadata entry get no map entry, so
                // getContentType() returns null for them.
                String contentType = (String) context.getVariableMetadata(variable, "contentType");
                if (contentType != null) {
                    this.contentTypes.put(variable, contentType);
                }
            }
        }
    }

    /**
     * Gets flow execution state.
     * 
     * @return the flow execution state.
     */
    public FlowState getState() {
        return state;
    }

    /**
     * This is the instance location, not the flow URI; getFlowUri() returns the latter.
     */
    public String getUri() {
        return instanceUri;
    }

    /**
     * Gets the flow variables.
     * 
     * @return the flow variable list.
     */
    public Map<String, Object> getVariables() {
        return this.variables;
    }

    /**
     * Gets the Content-Type of specified variable.
     * 
     * @param variable
     *            the name of the variable.
     * @return the content type of the variable.
     */
    public String getContentType(String variable) {
        // Null when the info was built without verbose or the variable has no content type.
        String contentType = null;
        if (contentTypes != null) {
            contentType = contentTypes.get(variable);
        }
        return contentType;
    }

    /**
     * Gets the Flow ID.
     * 
     * @return the Flow ID.
     */
    public String getFlowID() {
        return this.flowID;
    }

    /**
     * Gets the Flow URI.
     * 
     * @return the Flow URI.
     */
    public String getFlowUri() {
        return this.flowUri;
    }

    /**
     * Gets flow execution journal.
     * 
     * @return flow execution journal.
     */
    public List<Map<String, Object>> getFlowLogs() {
        return this.flowLogs;
    }

    /**
     * Gets current running Activity Name.
     * 
     * @return the current Activity Name.
     */
    public String getCurrentActivityName() {
        return this.currentActivityName;
    }

    /**
     * Gets template of current flow instance.
     * 
     * @return The flow template.
     */
    public File getFlowFile() {
        return this.flowTemplate;
    }
}
