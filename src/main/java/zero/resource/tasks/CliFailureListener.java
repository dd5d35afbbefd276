/*
 * Marks a CLI failure by setting exit code 1 in the global context; a silent listener also turns
 * off failure-message display.
 */
package zero.resource.tasks;

import zero.core.context.GlobalContext;

public class CliFailureListener implements FailureListener {

  private boolean isSilent = false;

  @Override
  public void run () {
    if (isSilent) {
      GlobalContext.zput("/config/defaults/cli/displayFailureMessage", Boolean.valueOf(false));
    }
    GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
  }

  
  @Override
  public FailureListener silent () {
    CliFailureListener listener = this;
    // A silent listener returns itself; otherwise a new silent copy is made and this one stays
    // unchanged.
    if (!isSilent) {
      listener = new CliFailureListener();
      listener.isSilent = true;
    }
    return(listener);
  }

}
