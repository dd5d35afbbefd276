package zero.assemble.flow.manager;

import java.io.File;
import java.util.UUID;

import zero.assemble.flow.core.Flow;
import zero.assemble.flow.util.FileEntry;

/**
 * Represents flow template.<br>
 * <br>
 * 
 * 
 */
public class FlowTemplate extends FileEntry {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 3832822824370226381L;

    /**
     * The flow template id.
     */
    private String id = null;

    /**
     * The flow object.
     */
    private Flow flow = null;

    /**
     * Initialize a template based on an imported flow.
     * 
     * @param flow
     *            The imported flow instance.
     * @param flowFile
     *            The flow definition file.
     */
    public FlowTemplate(Flow flow, File flowFile) {
        super(flowFile);
        this.flow = flow;
        // A new random ID is created on each construction, so re-parsing the same file gives a
        // template with a different ID.
        this.id = UUID.randomUUID().toString();
    }

    /**
     * Initialize a template based on an imported flow.
     * 
     * @param flow
     *            The imported flow instance.
     */
    public FlowTemplate(Flow flow) {
        this(flow, null);
    }

    /**
     * Gets the flow instance.
     * 
     * @return the flow instance.
     */
    public Flow getFlow() {
        return this.flow;
    }

    /**
     * Gets the flow template Id.
     * 
     * @return the template Id.
     */
    public String getID() {
        return this.id;
    }
}
