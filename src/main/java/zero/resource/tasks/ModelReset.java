package zero.resource.tasks;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.exceptions.ValidationException;

/**
 * This class handles the "reset" sub-command.
 * It deletes all the data and then populates the data from 
 * defined initial data.
 * 
 */
public class ModelReset extends TaskBase {

  /*
   * Logging
   */
  private final static String     CLASS_NAME = ModelReset.class.getCanonicalName();
  private final static Logger     logger     = Logger.getLogger(
      CLASS_NAME, 
      "zero.resource.messages"
      );

  
  
  //-----------------------------------------------------------------------------------
  /**
   * Performs the reset sub-command. Failures are reported through the
   * failure handler and logged unless they have already been logged.
   * 
   * @throws Exception if anything goes wrong. 
   * 
   */
  public void onCliSubTask () throws Exception {
    final String METHOD_NAME = "onCliSubTask";
    
    List<String> args  = GlobalContext.zget("/event/args");

    String       usage = "MODEL_RESET_USAGE";

    // reset takes no arguments.
    if (args.size() != 0) {
      failureHandler.run(); 
      logger.info(usage);
      return;
    }

    
    File app = GlobalContext.zget("/event/apphome");

    // Exceptions are not rethrown. They become a failure exit code and, where needed, one SEVERE
    // log entry.
    try {
      DefaultGenerator generator = new DefaultGenerator(app, failureHandler);
      generator.resetInitialData();
    } catch (Exception t) {
      failureHandler.run(); // some sort of exception leading to fault
      if (!hasBeenLogged(t)) {
        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, t.getMessage(), t);
      }
    }

    return;
  }
  
  /**
   * These types are treated as already logged where they were raised, so no second SEVERE entry is
   * written.
   */
  private boolean hasBeenLogged(Exception t) {
    return (
        (t instanceof ValidationException) ||
        (t instanceof DataRuntimeException) ||
        (t instanceof SQLException)
    );
  }

}
