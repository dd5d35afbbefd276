package zero.management.nativ.process;

/**
 * Constants used by the spawner thread to register the operation it
 * should be working on.
 */
class LinuxProcessSpawnerConstants {
  /**
  * Constant used to note that the thread spawner has no
  * operation to perform.
  */
  public static final int SLEEP = 0;
  /**
  * Constant used to note that the thread spawner should wait
  * for the process.
  */
  public static final int WAIT_FOR_PROCESS = 1;
  /**
  * Constant used to note that the thread spawner should wait
  * for the process with a timeout.
  */
  public static final int WAIT_FOR_PROCESS_WITH_TIMEOUT = 2;
  /**
  * Constant used to note that the thread spawner should
  * terminate.
  */
  public static final int KILL_SPAWNER_THREAD = 3;
  /**
  * Constant used to note that the thread spawner should just force
  * a check on the process.
  */
  public static final int CHECK_PROCESS = 4;
  
}
