package zero.core;

/**
 * Counts the shutdown work still running (a stop listener that closes resources on a thread of its
 * own); the start waits for it before it ends.
 */
public class ShutdownCounter {

    private static int pending;

    public static synchronized void startShutdown() {
        pending++;
    }

    public static synchronized void shutdownFinished() {
        if (pending > 0) {
            pending--;
        }
        ShutdownCounter.class.notifyAll();
    }

    /** Waits until every started shutdown has finished, at most the given milliseconds. */
    public static synchronized void await(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (pending > 0 && System.currentTimeMillis() < end) {
            ShutdownCounter.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }
}
