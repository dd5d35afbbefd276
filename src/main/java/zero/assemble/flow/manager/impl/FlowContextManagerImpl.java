/*
 * Serves every lookup from the in-memory map first and falls back to the instance's file, caching
 * what it reads, so load is the single path by which callers reach an instance. Creation only puts
 * the instance in memory; it reaches disk when updateInstance runs after a lifecycle change. State
 * changes requested by action name go through transitFlowState, which tries the action on the
 * current state before applying it.
 */
package zero.assemble.flow.manager.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.manager.FlowInstanceInfo;
import zero.assemble.flow.manager.FlowStateTransition;
import zero.assemble.flow.manager.FlowTemplate;
import zero.core.context.GlobalContext;

/**
 * Keeps the flow instances of this process in memory and, as the flow's persist policy says
 * (on: always, failed: once failed, off: never), as serialized files db/flow/&lt;flowID&gt; under
 * the app home, where they outlive the process.
 */
public class FlowContextManagerImpl implements FlowContextManager {

    private final Map<String, FlowContextImpl> instances = new ConcurrentHashMap<String, FlowContextImpl>();

    private static File getStore() {
        // The store lives under the configured root, or under the working directory when none is
        // set.
        return new File(GlobalContext.<String> zget("/config/root", "."), "db/flow");
    }

    private static File getFile(String flowID) {
        // An ID holding a path separator gets no file, so every file sits directly inside the
        // store directory; such IDs are only found in memory.
        return flowID.indexOf('/') < 0 && flowID.indexOf('\\') < 0 ? new File(getStore(), flowID) : null;
    }

    /** The instance with the given ID, from memory or from its file; null if there is none. */
    private FlowContextImpl load(String flowID) {
        FlowContextImpl context = instances.get(flowID);
        File file = getFile(flowID);
        // A context read from disk is put into the map, so later calls return that same object.
        if (context == null && file != null && file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                context = (FlowContextImpl) in.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                throw new FlowException("Cannot read flow instance " + flowID, ex);
            }
            instances.put(flowID, context);
        }
        return context;
    }

    public FlowState getFlowState(String flowURI) {
        // The ID is the last path segment: "/apps/orders/17" looks up "17", and its state is
        // returned only if that instance's location equals the whole URI.
        FlowContextImpl context = load(flowURI.substring(flowURI.lastIndexOf('/') + 1));
        return context != null && context.getFlowLocation().equals(flowURI) ? context.getFlowState() : null;
    }

    public FlowContext createInstance(String flowURI, FlowTemplate flowTemplate) {
        FlowContextImpl context = new FlowContextImpl(FlowIdCreator.instance.getSequencialFlowId(), flowURI, flowTemplate);
        instances.put(context.getFlowID(), context);
        return context;
    }

    public FlowContext retrieveInstance(String flowURI, String flowID) throws FileNotFoundException {
        FlowContextImpl context = load(flowID);
        // An ID that exists under another flow URI is reported as not found.
        if (context == null || !context.getFlowUri().equals(flowURI)) {
            throw new FileNotFoundException("Flow instance is not found: " + flowURI + "/" + flowID);
        }
        return context;
    }

    public FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose) {
        FlowContextImpl context = load(flowID);
        return context == null ? null : new FlowInstanceInfo(context, verbose);
    }

    public void deleteInstance(String flowID) throws FileNotFoundException {
        boolean removed = instances.remove(flowID) != null;
        File file = getFile(flowID);
        // The instance counts as deleted if it was in memory or its file was removed; only when
        // neither held does this throw.
        removed |= file != null && file.delete();
        if (!removed) {
            throw new FileNotFoundException("Flow instance is not found: " + flowID);
        }
    }

    public void deleteInstances(List<String> flowIDs) {
        for (String flowID : flowIDs) {
            // IDs that are already gone are skipped silently, so one missing ID does not stop the
            // rest.
            try {
                deleteInstance(flowID);
            } catch (FileNotFoundException ex) {
            }
        }
    }

    public void deleteAllInstances() {
        deleteInstances(findAllInstances());
    }

    public List<String> findInstancesByState(FlowState... states) {
        // Each candidate is loaded, so this also pulls every stored instance into memory.
        List<FlowState> wanted = Arrays.asList(states);
        List<String> result = new ArrayList<String>();
        for (String flowID : findAllInstances()) {
            FlowContextImpl context = load(flowID);
            if (context != null && wanted.contains(context.getFlowState())) {
                result.add(flowID);
            }
        }
        return result;
    }

    public List<String> findAllInstances() {
        // Memory IDs come first and the set drops file names that repeat them; list returns null
        // when the store directory does not exist yet.
        Set<String> result = new LinkedHashSet<String>(instances.keySet());
        String[] files = getStore().list();
        if (files != null) {
            result.addAll(Arrays.asList(files));
        }
        return new ArrayList<String>(result);
    }

    public synchronized FlowStateTransition transitFlowState(String flowURI, String flowID, String action) {
        FlowContextImpl context = load(flowID);
        if (context == null || !context.getFlowUri().equals(flowURI)) {
            // Unknown instance, or one under another URI: both states are null.
            return new FlowStateTransition(null, null);
        }
        FlowState original = context.getFlowState();
        try {
            // A trial transition: if the action is not allowed in the current state, the result
            // carries the original state and a null new state, and nothing changes.
            original.transit(action);
        } catch (FlowException ex) {
            return new FlowStateTransition(original, null);
        }
        if ("cancel".equals(action)) {
            // Cancel goes through the context so its triggers are cancelled; the context persists
            // itself.
            context.cancel();
        } else {
            context.setFlowState(original.transit(action));
            updateInstance(context);
        }
        return new FlowStateTransition(original, context.getFlowState());
    }

    public void updateInstance(FlowContext flowContext) {
        PersistPolicy policy = flowContext.getFlow().getPersistPolicy();
        // off never writes and failed writes only once the flow state is FAILED; on writes every
        // time.
        if (policy == PersistPolicy.off
                || (policy == PersistPolicy.failed && flowContext.getFlowState() != FlowState.FAILED)) {
            return;
        }
        File file = getFile(flowContext.getFlowID());
        file.getParentFile().mkdirs();
        // The context stays locked while its DOM variables are turned into text and the object is
        // written.
        synchronized (flowContext) {
            flowContext.getVariableResolver().prepareSerialization();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(flowContext);
            } catch (IOException ex) {
                throw new FlowException("Cannot save flow instance " + flowContext.getFlowLocation(), ex);
            }
        }
    }
}
