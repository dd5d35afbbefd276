package zero.resource.tasks;

/**
 * This class defines the interface for a Runnable that
 * is used to respond to failures.
 * 
 */
public interface FailureListener extends Runnable {
  
  /**
   * Generates a listener that does a quiet failure.
   * @return the quiet failure listener instance
   */
  public FailureListener silent ();
  
}
