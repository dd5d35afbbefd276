package zero.assemble.flow.manager;

import java.util.Comparator;

/**
 * Orders flow instances by flow URI, then by flow ID; sequential IDs sort in the order they were
 * issued.
 */
public class FlowInstanceInfoComparator implements Comparator<FlowInstanceInfo> {

    public int compare(FlowInstanceInfo a, FlowInstanceInfo b) {
        int result = a.getFlowUri().compareTo(b.getFlowUri());
        return result != 0 ? result : a.getFlowID().compareTo(b.getFlowID());
    }
}
