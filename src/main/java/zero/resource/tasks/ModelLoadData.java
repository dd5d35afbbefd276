/*
 * Runs the loaddata command: every argument is a fixture path, each is checked through the
 * generator, and data is loaded only when all of them pass. On failure the failure handler runs,
 * and either the usage or one message per rejected path is logged. After loading, any log lines
 * the generator collected are written to this logger.
 */
package zero.resource.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.backends.sql.Generator;
import zero.resource.exceptions.DataParseException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * This class handles the "loaddata" sub-command.
 * It is used to insert fixture file data.
 * 
 *
 */
public class ModelLoadData extends TaskBase {

  
  private static final String  CLASS_NAME = ModelLoadData.class.getCanonicalName();
  private final static Logger logger      = Logger.getLogger(
      CLASS_NAME,
      "zero.resource.messages"
      );

  
  
  //-----------------------------------------------------------------------------------
  /**
   * Performs the loaddata sub-command using the command-line arguments
   * of the current event.
   * 
   */
  public void onCliSubTask () {

    List<String> args = GlobalContext.zget("/event/args");

    String usage  = "MODEL_LOAD_USAGE";

    File app = GlobalContext.zget("/event/apphome");

    Generator generator = new DefaultGenerator(app, failureHandler);

    // With no arguments there is nothing to load, so only the usage is shown.
    if (!(args.size() >= 1)) {
      failureHandler.run();
      logger.info(usage);
      return;
    }

    //--------------------------------------------
    // check the paths they want to load
    //--------------------------------------------
    List<File> invalids = new ArrayList<File>();
    // A path counts as invalid only when getFixtureFile throws DataParseException; every path is
    // checked before any failure is reported, so all bad ones get listed.
    for (String fileName : args) {
      try {
        generator.getFixtureFile(fileName);
      } catch (DataParseException e) {
        invalids.add(new File(fileName));
      }
    }

    // A single invalid path stops the whole run, so loadData is never called with a partly valid
    // list.
    if (Truth.check(invalids)) {
      failureHandler.run();
      for (File file : invalids) {
        logger.info(Messages.___2("IS_A_DIRECTORY", file.getAbsolutePath()));
      }
      return;      
    }
    
    //--------------------------------------------
    // load the fixture data
    //--------------------------------------------
    generator.loadData(args);
    List<String> logs = generator.getLogs();
    if (Truth.check(logs)) {
      for (String log : logs) {
        logger.info(log);
      }
    }

  }
    
}
