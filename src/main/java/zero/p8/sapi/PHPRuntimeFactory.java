package zero.p8.sapi;

import com.ibm.phpj.sapi.RuntimeManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import zero.core.context.GlobalContext;

/**
 * Keeps the PHP runtimes: a pool of free runtimes for reuse, the runtime active for each request
 * (by request id), and whether the script of a request has set its response status.
 */
public class PHPRuntimeFactory {

    /** Where the id of the current request is kept. */
    private static final String REQUEST_ID_KEY = "/request/php/requestId";

    private static final AtomicLong nextId = new AtomicLong();
    private static final ConcurrentLinkedQueue<RuntimeManager> freeRuntimes = new ConcurrentLinkedQueue<RuntimeManager>();
    private static final Map<String, RuntimeManager> activeRuntimes = new ConcurrentHashMap<String, RuntimeManager>();
    private static final Set<String> statusSet = ConcurrentHashMap.newKeySet();

    /** The id of the current request, given on first use; nested PHP handlers of a request share it. */
    public static String getRequestId() {
        String id = (String) GlobalContext.zget(REQUEST_ID_KEY);
        if (id == null) {
            id = "php-" + nextId.incrementAndGet();
            GlobalContext.zput(REQUEST_ID_KEY, id);
        }
        return id;
    }

    public static RuntimeManager getActiveRuntime(String requestId) {
        return activeRuntimes.get(requestId);
    }

    /** A free runtime from the pool, or null when there is none. */
    public static RuntimeManager getFreeRuntime() {
        return freeRuntimes.poll();
    }

    /** A null runtime removes the request's entry. */
    public static void setActiveRuntime(String requestId, RuntimeManager runtime) {
        if (runtime == null) {
            activeRuntimes.remove(requestId);
        } else {
            activeRuntimes.put(requestId, runtime);
        }
    }

    public static void releaseRuntime(RuntimeManager runtime) {
        freeRuntimes.add(runtime);
    }

    /** Ends the request's entry, its status flag included. */
    public static void removeActiveRuntime(String requestId) {
        activeRuntimes.remove(requestId);
        statusSet.remove(requestId);
    }

    public static boolean isResponseStatusSet(String requestId) {
        return statusSet.contains(requestId);
    }

    /** Marks the current request's status as set by its script. */
    public static void setResponseStatus() {
        statusSet.add(getRequestId());
    }
}
