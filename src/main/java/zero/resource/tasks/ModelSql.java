/*
 * Runs the sql command, which needs exactly two arguments: a command word (sync, reset or drop)
 * and an output file path. The path is validated first (not a directory, created if absent,
 * writable) before any generator is built. The command word selects which statement list the
 * generator returns, that list is written to the file, and the closing message depends on whether
 * the file already existed.
 */
package zero.resource.tasks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.backends.sql.Generator;
import zero.resource.utils.Messages;

/**
 * This class handles the "sql" sub-command.
 * It is used to generate SQL for manual invocation 
 * via the database command.
 * 
 *
 */
public class ModelSql extends TaskBase {


  private static final String  CLASS_NAME = ModelSql.class.getCanonicalName();
  private final static Logger logger      = Logger.getLogger(
      CLASS_NAME,
      "zero.resource.messages"
      );
  

  
  //-----------------------------------------------------------------------------------
  /**
   * Performs the sql sub-command, writing the generated statements
   * to the file named on the command line.
   * 
   * @throws IOException if the output file cannot be created or written. 
   * 
   */
  public void onCliSubTask () throws IOException {

    List<String> args  = GlobalContext.zget("/event/args");
    String       usage = "MODEL_SQL_USAGE";

    File    outputFile = null;
    String  command    = null;
    boolean fileExists = false;

    //--------------------------------------------
    // validate the command and sql file name 
    //--------------------------------------------
    if (args.size() != 2) {
      failureHandler.run(); 
      logger.info(usage);
      return;
    } else {
      // Only the command word is trimmed; the file path in the second argument is used exactly as
      // given.
      command = args.get(0).trim();
      if (!command.equals("sync") && !command.equals("reset") && !command.equals("drop")) {
        failureHandler.run(); 
        logger.info(Messages.___2("UNKNOWN_COMMAND", command));
        logger.info(usage);
        return;
      } else {
        outputFile = new File(args.get(1));
        if (outputFile.isDirectory()) {
          failureHandler.run(); 
          logger.info(Messages.___2("IS_A_DIRECTORY", outputFile.getAbsolutePath()));
          return;          
        } else {
          // fileExists is captured here, before createNewFile, so it records the state at the
          // start and later picks the FILE_APPEND or FILE_WRITE message.
          if (!(fileExists = outputFile.exists())) {
            // createNewFile returns false if a file exists by this point; an I/O error instead
            // throws IOException out of this method.
            boolean created = outputFile.createNewFile();
            if (!created) {
              failureHandler.run();
              logger.info(Messages.___2("CREATE_FILE_FAILED", outputFile.getAbsolutePath()));
              return;
            }
          } 
          // Checked for existing and newly created files alike, since an existing file may not be
          // writable.
          if (!outputFile.canWrite()) {
            failureHandler.run(); 
            logger.info(Messages.___2("FILE_WRITE_ERROR", args.get(1)));
            return;
          }
        }
      }
    }

    File app = GlobalContext.zget("/event/apphome");

    Generator generator = new DefaultGenerator(app, failureHandler);

    //--------------------------------------------
    // execute the command 
    //--------------------------------------------
    List<String> statements = null;
    // Maps each word to a generator list: sync to getSqlAll, reset to getSqlReset, drop to
    // getSqlDelete.
    if (command.equals("sync")) {
      statements = generator.getSqlAll();
    } else if (command.equals("reset")) {
      statements = generator.getSqlReset();
    } else if (command.equals("drop")) {
      statements = generator.getSqlDelete();
    } else {
      failureHandler.run(); 
      logger.info(Messages.___2("UNKNOWN_COMMAND", command));
      logger.info(usage);
      return;
    }
    // Each statement gets ';' unless it ends in '/', then a newline; the file is written as UTF-8
    // and closed afterwards.
    output(statements, outputFile);

    //--------------------------------------------
    // report results 
    //--------------------------------------------
    if (fileExists) {
      logger.info(Messages.___2("FILE_APPEND" , outputFile.getAbsolutePath()));              
    } else {
      logger.info(Messages.___2("FILE_WRITE" , outputFile.getAbsolutePath()));              
    }

  }
  

}
