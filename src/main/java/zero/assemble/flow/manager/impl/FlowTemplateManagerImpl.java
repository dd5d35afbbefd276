/*
 * Stores and looks up parsed templates keyed by their flow file, in a concurrent map.
 */
package zero.assemble.flow.manager.impl;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.assemble.flow.manager.FlowTemplate;
import zero.assemble.flow.manager.FlowTemplateManager;

/**
 * Keeps the parsed flow templates in memory, by flow file.
 */
public class FlowTemplateManagerImpl extends FlowTemplateManager {

    private final Map<File, FlowTemplate> templates = new ConcurrentHashMap<File, FlowTemplate>();

    protected void registerFlowTemplate(FlowTemplate template) {
        // A second template for the same file replaces the first.
        templates.put(template.getFile(), template);
    }

    public FlowTemplate getFlowTemplateByFile(File file) {
        return templates.get(file);
    }
}
