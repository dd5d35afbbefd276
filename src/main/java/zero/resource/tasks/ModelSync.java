/*
 * Runs the sync command, which accepts no arguments: it builds a generator for the application
 * home and calls sync on it. Any exception is caught, the failure handler runs, and the exception
 * is logged at SEVERE unless its type marks it as already reported.
 */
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

public class ModelSync extends TaskBase {

  private static final String  CLASS_NAME = ModelSync.class.getCanonicalName();
  private final static Logger logger = Logger.getLogger(
      CLASS_NAME,
      "zero.resource.messages"
      );


  //-----------------------------------------------------------------------------------
  /**
   * Performs the sync sub-command. Failures are reported through the
   * failure handler and logged unless they have already been logged.
   * 
   * @throws Exception if anything goes wrong. 
   * 
   */
  public void onCliSubTask () throws Exception { 
    final String METHOD_NAME = "onCliSubTask";

    List<String> args  = GlobalContext.zget("/event/args");
    String       usage = "MODEL_SYNC_USAGE";

    if (args.size() != 0) {
      failureHandler.run(); 
      logger.info(usage);
      return;
    }

    File app = GlobalContext.zget("/event/apphome");

    try {
      DefaultGenerator generator = new DefaultGenerator(app, failureHandler);
      generator.sync();
      return;
    } catch ( Exception t ) {
      // The exception is not rethrown, so callers learn of the failure only through the failure
      // handler.
      failureHandler.run(); 
      if (!hasBeenLogged(t)) {
        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, t.getMessage(), t);
      }
    }
  }
  
  /**
   * Because && binds tighter than ||, this matches a ValidationException, an SQLException, or a
   * DataRuntimeException whose cause is not another DataRuntimeException; a wrapped one is
   * therefore logged here.
   */
  private boolean hasBeenLogged(Exception t) {
    return (
        (t instanceof ValidationException) ||
        (t instanceof DataRuntimeException) && !(t.getCause() instanceof DataRuntimeException) ||
        (t instanceof SQLException)
    );
  }

}
