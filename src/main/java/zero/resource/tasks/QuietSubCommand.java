package zero.resource.tasks;

import zero.cli.tasks.commands.SubCommand;
import zero.core.context.GlobalContext;

/**
 * This class extends the subcommand class so that failure messages can be
 * suppressed by a silent failure listener.
 * 
 *
 */
public class QuietSubCommand extends SubCommand {

  
  //-----------------------------------------------------------------------------------
  /**
   * Displays the failure message only when the
   * /config/defaults/cli/displayFailureMessage setting is true.
   *  
   */
  @Override
  protected void displayFailureMessage(Throwable thrown) {
    // The setting must hold a Boolean, since unboxing a missing value throws NullPointerException.
    Boolean display = GlobalContext.zget("/config/defaults/cli/displayFailureMessage");
    // A silent CliFailureListener stores false here, so its failures show no message.
    if (display) {
      super.displayFailureMessage(thrown);
    }
    
  }
  
  

}
