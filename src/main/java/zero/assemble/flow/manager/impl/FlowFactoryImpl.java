/*
 * Supplies the concrete engine parts, building a new object on each call; the flow manager is the
 * base FlowManager itself.
 */
package zero.assemble.flow.manager.impl;

import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowFactory;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.manager.FlowTemplateManager;
import zero.assemble.flow.manager.Parser;
import zero.assemble.flow.manager.TimeoutManager;

/**
 * The factory behind the engine singletons. Flow definitions are XML files named *.flow.
 */
public class FlowFactoryImpl extends FlowFactory {

    public FlowManager createFlowManager() {
        return new FlowManager();
    }

    public FlowContextManager createFlowContextManager() {
        return new FlowContextManagerImpl();
    }

    public Parser findParser(String fileExtName) {
        // The extension is matched with its dot and ignoring case, and any other extension gets
        // null; each call gets a fresh parser, whose default-name counter therefore starts again.
        return ".flow".equalsIgnoreCase(fileExtName) ? new XMLFlowParser() : null;
    }

    public FlowTemplateManager createFlowTemplateManager() {
        return new FlowTemplateManagerImpl();
    }

    public TimeoutManager createTimeoutManager() {
        return new TimeoutManagerImpl();
    }
}
