package zero.resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.resource.exceptions.TypeDoesNotExistException;
import zero.resource.utils.Function;
import zero.resource.utils.Lists;
import zero.resource.utils.Messages;
import zero.resource.utils.ModelFileFilter;
import zero.resource.utils.Truth;

/**
 * The static Type factory class that maintains
 * the current Type instances configured in Zero.
 * Types are loaded in the following lifecycle order:
 * <pre>
 *
 *   1) First request for Type retrieval. Method invoked 
 *   is 'zero.resource.TypeCollection.retrieve(String)'. 
 *   2) This first checks the in-memory hash 'types' to 
 *   see if the requested Type's configuration is already 
 *   loaded.
 *   3) if NO, it checks the file system for the existence 
 *   of the associated model file. If the file exists it 
 *   then loads it into memory and stores the Type specification
 *   in 'types' for future retrieval.
 *
 * </pre>
 *
 * The main Object operated on in this class is the zero.resource.Type
 */
public class TypeCollection {

  // The class name
  private static final String CLASS_NAME = TypeCollection.class.getName();
  
  // The logger object for this class
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
  
  // The Map used to store Type instances
  private static final Map<String,Type> types = new ConcurrentHashMap<String,Type>();
  
  // The directory where all model files are persisted. This is part
  // of the virtual folder system included in Zero.
  private static final String APP_MODELS_DIR = "/app/models"; 
  
  /**
   * Loads a Type instance from the file system (this 
   * loads a JSON file from the file system, constructs 
   * a new Type object from it, and places it in the global 
   * 'types' map.
   * @param typeName
   * @return zero.resource.Type
   */
  private static Type initializeType(final String typeName) {
    Type result; 
    
    final String METHOD_NAME = "initializeType";

    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    
    // Get the model's File instance from the virtual
    // file system defined in Zero.
    File modelFile = VDirectory.getVFile(APP_MODELS_DIR + File.separator + typeName + ".json");
    
    // If the above was null, the model file does not exist!
    if ( !Truth.ensureNotNull(modelFile) ){
      // Thrown when the virtual file system has no <typeName>.json under /app/models. Nothing is
      // cached in that case, so a later call reads the disk again.
      throw new TypeDoesNotExistException(Messages.___2("TYPE_DOES_NOT_EXIST_2",typeName));
    }

    if (logger.isLoggable(Level.FINE)) {
      LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"PARSING_TYPE",new Object[]{typeName,modelFile.getAbsolutePath()});
    }

    // Parses the given file and constructs a new Type from the JSON.
    result = Type.fromJson(typeName, modelFile);
    
    // Stores the newly loaded type in memory
    create(result);
    
    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    
    // The Type has been cached under result.getTypeName(). retrieve() hits the cache next time
    // only if that name equals typeName.
    return result;
  }
  
  /**
   * Fills the static 'types' hash with
   * all Type definitions configured. 
   */
  private static void fillInMissingTypes() {

    final String METHOD_NAME = "fillInMissingTypes";

    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    
    List<File> modelFiles = VDirectory.listFiles(APP_MODELS_DIR, new ModelFileFilter());
      
    // keySet() is a live view of the concurrent map, so types loaded by earlier iterations, or by
    // other threads, are seen here without reading the map again.
    Set<String> processedTypes = types.keySet();  
      
    for (File file : modelFiles) {
      String fileName = file.getName();
      // The type name is the file name up to its last dot, e.g. 'order.json' gives 'order'. A name
      // with no dot makes lastIndexOf return -1 and substring throw.
      String typeName = fileName.substring(0,fileName.lastIndexOf("."));
      if (!processedTypes.contains(typeName)) {
        initializeType(typeName);
      }
    }
    
    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);
  }

  /**
   * Fetches all registered Type instances.
   * @return List<Type>
   */
  public static List<Type> list() { 

    final String METHOD_NAME = "list";

    List<Type> result;
    
    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME);
    
    // Loads every model file not yet cached, so the list also covers types never retrieved before.
    fillInMissingTypes();
    
    // A copy, so the caller may change the list without affecting the cache.
    result = new ArrayList<Type>(types.values());

    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, result);

    return result;
  }
  
  /**
   * Adds a new type to our static collection.
   * @param type
   * @return Type
   */
  public static Type create(Type type) {

    final String METHOD_NAME = "create";

    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, type);
    
    // Replaces any Type already registered under the same name; create and update behave the same.
    // A null type name throws NullPointerException, as ConcurrentHashMap takes no null keys.
    types.put(type.getTypeName(), type);

    if (logger.isLoggable(Level.FINE))
      LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_REGISTERED", new Object[]{type.getTypeName(),type});

    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, type);

    return type;
  }
  
  /**
   * Retrieve a registered Type by type name.
   * If the type is NOT registered, it is loaded
   * from the file system.
   *
   * @param typeName
   * @return Type
   */
  public static Type retrieve(String typeName) {

    final String METHOD_NAME = "retrieve";

    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, typeName);

    // A null typeName throws NullPointerException here, because ConcurrentHashMap rejects null
    // keys.
    Type type = types.get(typeName);
    
    if (!Truth.ensureNotNull(type)) {
      // On a cache miss the model file is read and cached. This throws TypeDoesNotExistException
      // when the file is absent.
      type = initializeType(typeName);
    }

    if (logger.isLoggable(Level.FINE))
      LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "TYPE_FOUND", type);

    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, type);

    return type;
  }
  
  /**
   * Stores a Type instance in memory.
   *
   * @param type
   * @return Type
   */
  public static Type update(Type type) {

    final String METHOD_NAME = "update";

    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, type);

    types.put(type.getTypeName(), type);

    if (logger.isLoggable(Level.FINE))
      LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_UPDATED", type);

    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME, type);

    return type;

  }
  
  /**
   * Removes the given Type from memory.
   *
   * @param type
   */
  static protected void delete(String type){

    final String METHOD_NAME = "delete";

    // Enter Log Method
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME,type);

    // Removing a name that is not registered does nothing.
    types.remove(type);
    
    // Exit Log Method
    if (logger.isLoggable(Level.FINER))
      logger.exiting(CLASS_NAME, METHOD_NAME);

  }
  
  /**
   * Removes from memory the given Types (all Types if none
   * are given) whose model file no longer exists.
   *
   * @param types the type names to purge
   */
  public static void purge(final String... types) {

    // list() loads every model file first, so purging also registers types added on disk since the
    // last load.
    final List<Type> allTypes = list();
    // Inside this method 'types' is the varargs array of names, not the static map; delete() still
    // works on the map. An empty array means every registered type.
    final List<String> filterFor = Arrays.asList(types);

    // This gets only the Type being purged...
    List<Type> theseTypes = Lists.findAll(allTypes, new Function<Type,Boolean>(){
      public Boolean apply(Type from) {
        // Names given that are not registered match nothing and are ignored.
        if (filterFor.size() > 0) return filterFor.contains(from.getTypeName());
        return true;
      }
    });

    // Fetch a list of all Zero Models from the virtual file system
    List<File> modelFiles = VDirectory.listFiles(APP_MODELS_DIR, new ModelFileFilter());

    // All previously registered models to
    // be purged are examined.
    for (Type type : theseTypes) {
      String typeFileName = type.getTypeName() + ".json";
      boolean fileIsPresent = false;
      for (File modelFile : modelFiles) {
        // The match is on the exact file name '<typeName>.json', case included.
        if (modelFile.getName().equals(typeFileName)) {
          fileIsPresent = true;
        }
      }
      if (!fileIsPresent) {
        // Only the in-memory entry is dropped; no file is touched.
        delete(type.getTypeName());
      }
    }

  }
  
}
