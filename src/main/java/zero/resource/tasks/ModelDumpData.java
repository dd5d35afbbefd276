package zero.resource.tasks;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.backends.sql.Generator;
import zero.resource.utils.Messages;

/**
 * This class handles the "dumpdata" sub-command. It generates fixture
 * files containing the data currently stored in the database. 
 * 
 *
 */
public class ModelDumpData extends TaskBase {

  
  private static final String  CLASS_NAME = ModelDumpData.class.getCanonicalName();
  private final static Logger logger     = Logger.getLogger(
      CLASS_NAME,
      "zero.resource.messages"
      );


  
  //-----------------------------------------------------------------------------------
  /**
   * Performs the dumpdata sub-command using the command-line arguments
   * of the current event.
   * 
   */
  public void onCliSubTask () {
      
    List<String> args  = GlobalContext.zget("/event/args");
    
    File         app   = GlobalContext.zget("/event/apphome");
    
    String usage = "MODEL_DUMP_USAGE";

    Generator generator = new DefaultGenerator(app, failureHandler);

    // Between one and three arguments are accepted.
    if ( (args.size() == 0) || (args.size() > 3) ) {
      GlobalContext.zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }

    // Flags match by prefix, so "--prefix=app" is found, and the last matching argument wins.
    String prefixFlag = getFlag("prefix", args);
    String splitFlag  = getFlag("split" , args);
    
    // --prefix requires --split
    if (
        (null != prefixFlag) &&
        ( 
            (null == splitFlag) ||
            ( args.size() < 3)    // too few args
        )
      ) {
      // --prefix needs --split plus a directory, so three arguments in all.
      GlobalContext.zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }
    // --split takes a directory
    if (null != splitFlag) {
      // --split must appear bare; "--split=x" is refused.
      String splitValue = extractFlagValue(splitFlag);
      if (null != splitValue) {
        GlobalContext.zput("/config/exitCode", 1);
        logger.info(Messages.getString(("ModelDumpData.SPLIT_CANNOT_HAVE_VALUE")));
        return;
      }
      
      // too few args
      if ( 
          ( (null != prefixFlag) && (args.size() < 3) ) ||
          ( (null == prefixFlag) && (args.size() < 2) )
         ) {
        GlobalContext.zput("/config/exitCode", 1);
        logger.info(usage);
        return;
      }
      
      // the directory is the last argument
      String directory = args.get(args.size() - 1);

      // the prefix is optional, but needs a value if specified
      if (null != prefixFlag) {
        // Example: [--split, --prefix=app, out/] dumps into out/ with prefix "app".
        String prefixValue = extractFlagValue(prefixFlag);
        if (null == prefixValue) {
          GlobalContext.zput("/config/exitCode", 1);
          logger.info(Messages.getString(("ModelDumpData.PREFIX_MUST_HAVE_VALUE")));
          return;
        } else {
          generator.dumpData(prefixValue, directory);        
        }
      } else {
        // Without --prefix, the prefix comes from configuration.
        String defaultPrefix = GlobalContext.zget("/config/resource/dumpdata-prefix");
        generator.dumpData(defaultPrefix, directory);
      }

      return;
      
    } else {
      // Without --split, at most an optional --model flag and the file name remain.
      if (args.size() > 2) {
        GlobalContext.zput("/config/exitCode", 1);
        logger.info(usage);
        return;
      }
    }
    
    //--------------------------------------------
    // get fixture file name
    //--------------------------------------------
    String fileName = args.get(args.size() - 1).trim();

    // The file name is the last argument. An existing file is refused rather than written over.
    File file = new File(fileName);
    if (file.exists()) {
      GlobalContext.zput("/config/exitCode", 1);
      logger.info(Messages.getString("ModelDumpData.FILE_EXISTS_AT") + file.getAbsolutePath());
      return;
    }

    //--------------------------------------------
    // generate the fixture file 
    //--------------------------------------------
    String modelFlag = getFlag("model", args);
    
    if (null != modelFlag) {

      // With --model there must be exactly the flag and the file, e.g. [--model=person,
      // dump.json].
      if (args.size() != 2) {
        GlobalContext.zput("/config/exitCode", 1);
        logger.info(usage);
      } else {
        
        String filter = extractFlagValue(modelFlag);
        if (null == filter) {
          GlobalContext.zput("/config/exitCode", 1);
          logger.info(Messages.getString(("ModelDumpData.MODEL_MUST_HAVE_VALUE")));
        } else {
          generator.dumpData(file, filter);        
        }        
      }
      
    } else {
      generator.dumpData(file);
    }

  }

  
  
  //-----------------------------------------------------------------------------------
  /**
   * This method determines if the given flag is present in the list of command-line
   * arguments.
   * 
   * @param flag The name/prefix of the flag we are looking for.
   * @param args The list of command-line arguments
   * 
   * @return The full flag, including the value if any was specified, the flag if it 
   * was present but no value was specified, and null if the flag was not present.
   */
  private String getFlag (String flag, List<String> args) {
    String result = null;
    for (String arg : args) {
      if (arg.startsWith("--" + flag)) {
        result = arg;
      }
    }
    return(result);
  }


  //-----------------------------------------------------------------------------------
  /**
   * This method extracts the value from a flag. If no value is given, the result 
   * is null.
   * 
   * @param flag The flag from which to extract the data.
   * @return the value specified in the flag, if any
   */
  private String extractFlagValue(String flag) {
    String value = null;
    // Only the text between the first and second "=" is kept: "--model=a=b" gives "a". "--model="
    // gives null, because split drops trailing empty strings.
    String[] tokens = flag.split("=");
    if (tokens.length > 1) {
      value = tokens[1];
    }
    return(value);
  }

}
