package zero.assemble.flow.manager;

import java.io.File;
import java.util.logging.Logger;

import zero.assemble.flow.core.Flow;

/**
 * Abstract class to manage flow template instance.<br>
 * <br>
 * 
 * 
 */
public abstract class FlowTemplateManager {
    /**
     * The Class Name.
     */
    private static final String CLASS_NAME = FlowTemplateManager.class.getCanonicalName();

    /**
     * The Logger instance.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowTemplateManager.class
            .getPackage()
            .getName()
            + ".messages");

    /**
     * Singleton instance.
     */
    public static final FlowTemplateManager instance = FlowFactory.instance.createFlowTemplateManager();

    /**
     * Constructor.
     */
    protected FlowTemplateManager() {
    }

    /**
     * Gets the flow template of the specified flow file, parsing the file if no up-to-date template exists.
     * 
     * @param flowFile
     *            The flow file.
     * @return The flow template.
     * @throws Exception
     *             If the flow file cannot be parsed.
     */
    public FlowTemplate getFlowTemplate(File flowFile) throws Exception {
        // The file is parsed again only when nothing is cached or isUpdated() reports the cached
        // template as outdated.
        FlowTemplate template = getFlowTemplateByFile(flowFile);
        if (template == null || template.isUpdated(flowFile)) {
            // Cannot find one, just parses it.
            String name = flowFile.getName();
            // The extension is taken from the last dot in the file name, dot included:
            // "/defs/order.flow" gives ".flow". A name with no dot gives an empty extension.
            int dot = name.lastIndexOf('.');
            String dotExtName = dot < 0 ? "" : name.substring(dot);
            // findParser returns null when no parser handles this extension.
            Parser parser = FlowFactory.instance.findParser(dotExtName);
            if (parser == null) {
                throw new Exception("No parser found for flow file: " + flowFile.getAbsolutePath());
            }

            Flow flow = parser.parse(flowFile, true);

            // Put imported flow in cache.
            template = new FlowTemplate(flow, flowFile);

            // Lookup and registration are not synchronised together, so concurrent callers may
            // both parse the file and each register a template.
            registerFlowTemplate(template);
        }

        return template;
    }

    /**
     * Saves a flow template instance to data store.
     * 
     * @param template
     *            The flow template instance.
     */
    protected abstract void registerFlowTemplate(FlowTemplate template);

    /**
     * Gets FlowTemplate object by specified file.
     * 
     * @param file
     *            the flow file.
     * @return The matched FlowTemplate object, or null if no matched.
     */
    public abstract FlowTemplate getFlowTemplateByFile(File file);
}
