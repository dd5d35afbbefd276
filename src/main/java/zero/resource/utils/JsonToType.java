package zero.resource.utils;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.json.Json;
import zero.resource.Type;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.fields.Base64StringField;
import zero.resource.fields.Field;

/**
 * Builds a Type from a JSON model declaration. Every overload funnels into buildType(String, Map,
 * Map), so field rules live in one place.
 */
public class JsonToType
{

   private static final String CLASS_NAME = JsonToType.class.getName();
   private static final Logger logger = Logger.getLogger( CLASS_NAME, "zero.resource.messages" );

   
   /**
    * Creates a type from Json Structure Post Processed
    * 
    * @param typeName
    *           the type name to use
    * @param model
    *           A map containing all the properties of the model
    * @param defaults
    *           default calculated fields and calculated type fields
    * @return the newly create type
    */
   public static Type buildType( final String typeName, Map<String, Object> model, Map<String, Map<String, String>> defaults )
   {
      final String METHOD_NAME = "buildType";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { typeName, model, defaults } );
      }

      // Set up classloader and get default classes
      GroovyClassLoader loader = GroovySupport.getClassLoader();

      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_CLASSLOADER", loader );
      }

      // The defaults map must contain both keys. A missing entry gives null here, and
      // extractAndMixIn then fails when it copies it.
      final Map<String, String> default_calculated_fields = defaults.get( "calculated_fields" );
      final Map<String, String> default_calculated_type_fields = defaults.get( "calculated_type_fields" );
      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DEFAULT_CALCULATED_FIELDS", default_calculated_fields );
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DEFAULT_CALCULATED_TYPE_FIELDS", default_calculated_type_fields );
      }

      // field_types maps a short type name such as "string" to a field class name.
      // string_field_types maps a string format to a class name. Both must be present in the
      // global context.
      final Map<String, String> field_types = (Map )GlobalContext.zget( "/config/resource/field/types" );
      final Map<String, String> string_field_types = (Map )GlobalContext.zget( "/config/resource/field/types/string" );

      // Initialize and populate fields from Json
      // Create type and get fields
      String type_name = typeName;
      Map<String, Map<String, Object>> raw_fields = (Map<String, Map<String, Object>> )model.get( "fields" );
      // A model with no "fields" entry builds a type with no fields instead of failing.
      raw_fields = raw_fields != null ? raw_fields : new LinkedHashMap<String, Map<String, Object>>( 0 ); // make sure we DO have a map
      // Keeps declaration order of the fields.
      Map<String, Field> fields = new LinkedHashMap<String, Field>( raw_fields.size() );

      if ( logger.isLoggable( Level.FINEST ) )
      {
         LogHelper.log( logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "TYPE_AND_FIELDS", new Object[] { type_name, raw_fields } );
      }

      // Walk and build fields
      for ( Map.Entry<String, Map<String, Object>> entry : raw_fields.entrySet() )
      {
         // Validate each field name
         String field_name = entry.getKey();
         ( new FieldNameValidator() ).validate( typeName, field_name );

         // Build field
         Map<String, Object> value = entry.getValue();
         String field_type;

         // Special case for string get format
         String short_type_name = (String )value.get( "type" );

         if ( Truth.check( short_type_name ) && "string".equals( short_type_name ) )
         {
            String format = (String )value.get( "format" );

            if ( Truth.check( format ) && !Base64StringField.getMimeTypes().containsKey( format ) )
            { // get format specific class (eg"html")
               // An unknown format leaves field_type null, which is reported below.
               field_type = string_field_types.get( format );
            }

            else if ( Base64StringField.getMimeTypes().containsKey( format ) )
            {
               field_type = string_field_types.get( "any" );
            }

            else
            {
               field_type = field_types.get( short_type_name );
            }
         }

         else
         {
            field_type = field_types.get( short_type_name );
         }
         // A missing "type", an unknown type name or an unknown format all end here. The error
         // lists the known type names, before any reflection is attempted.
         if ( !Truth.check( field_type ) )
         {
            throw new FieldCreationException( Messages.___2( "TYPE_AND_FIELDS_ERROR", type_name, field_name,
                                                           value.get( "type" ), field_types.keySet() ) );
         }

         // Make kwargs
         List<String> value_keys = new ArrayList<String>( value.keySet() );
         value_keys.remove( "type" ); // Remove type
         // Every key except "type" is passed to the field constructor. "name" is then set from the
         // map key and overrides any "name" given in the declaration.
         Map<String, Object> kwargs = DefaultGroovyMethods.subMap( value, value_keys ); // make kwargs

         // Add name to kwargs
         kwargs.put( "name", field_name );

         try
         {
            // The Groovy class loader lets field classes defined in Groovy be found. The class
            // must have a public constructor taking a single Map.
            @SuppressWarnings("unchecked")
            Class<Field> field_type_class = (Class<Field> )Class.forName( field_type, true, loader ); // Class.forName required because of
                                                                                                      // custom classloader
            Constructor<Field> constructor = field_type_class.getConstructor( Map.class );

            // Exceptions thrown by the field constructor arrive wrapped in
            // InvocationTargetException, and all reflection failures below become
            // DataFormatException.
            fields.put( field_name, constructor.newInstance( kwargs ) );
         }

         catch ( ClassNotFoundException e )
         {
            // Only a missing class gets a message naming the class. Other failures name the field
            // and type instead.
            throw new DataFormatException( Messages.___2( "FIELD_CLASS_MISSING", field_type ), e );
         }

         catch ( SecurityException e )
         {
            throw new DataFormatException( Messages.___2( "FIELD_CREATION_ERROR", field_name, type_name ), e );
         }

         catch ( NoSuchMethodException e )
         {
            throw new DataFormatException( Messages.___2( "FIELD_CREATION_ERROR", field_name, type_name ), e );
         }

         catch ( IllegalArgumentException e )
         {
            throw new DataFormatException( Messages.___2( "FIELD_CREATION_ERROR", field_name, type_name ), e );
         }

         catch ( InstantiationException e )
         {
            throw new DataFormatException( Messages.___2( "FIELD_CREATION_ERROR", field_name, type_name ), e );
         }

         catch ( IllegalAccessException e )
         {
            throw new DataFormatException( Messages.___2( "FIELD_CREATION_ERROR", field_name, type_name ), e );
         }

         catch ( InvocationTargetException e )
         {
            throw new DataFormatException( Messages.___2( "FIELD_CREATION_ERROR", field_name, type_name ), e );
         }

         if ( logger.isLoggable( Level.FINE ) )
         {
            LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_FIELD_INITIALIZED", new Object[] { type_name,
                                                                                                                          raw_fields.get( field_name ) } );
         }
      }

      // Get Calculated Fields
      Map<String, String> calculated_fields = extractAndMixIn( "calculated_fields", model, default_calculated_fields );

      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_CALC_FIELDS", new Object[] { type_name, calculated_fields } );
      }

      // Get calculated type Fields
      Map<String, String> calculated_type_fields = extractAndMixIn( "calculated_type_fields",
                                                                             model,
                                                                             default_calculated_type_fields );

      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger,
                        Level.FINE,
                        CLASS_NAME,
                        METHOD_NAME,
                        "TYPE_AND_CALC_TYPE_FIELDS",
                        new Object[] { type_name, calculated_type_fields } );
      }

      // DB table name
      String db_table = (String )model.get( "db_table" );
      // With no usable "db_table", the table name is the type name.
      db_table = Truth.check( db_table ) ? db_table : type_name;

      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_DB_TABLE", new Object[] { type_name, db_table } );
      }

      // Get Collections
      Map<String, Map<String, ?>> collections = (Map<String, Map<String, ?>> )model.get( "collections" );
      collections = Truth.check( collections ) ? collections : new LinkedHashMap<String, Map<String, ?>>( 0 ); // make sure there IS a map

      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_AND_COLLECTIONS", new Object[] { type_name, collections } );
      }

      // Initialize type
      final Type type = new Type();
      type.setTypeName( type_name );
      type.getFields().putAll( fields );
      type.getCalculatedFields().putAll( calculated_fields );
      type.getCalculatedTypeFields().putAll( calculated_type_fields );
      type.getCollections().putAll( collections );
      type.setDbTable( db_table );

      // finalizeType is called only after the name, all maps and the table name are set.
      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_INITIALIZED", new Object[] { type_name, type } );
      }

      // Finalize Type
      type.finalizeType();

      if ( logger.isLoggable( Level.FINE ) )
      {
         LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "TYPE_FINALIZED", type_name );
      }

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.exiting( CLASS_NAME, METHOD_NAME, type );
      }

      return type;
   }

   /**
    * Creates a type from Json Structure Post Processed, using the defaults from the defaults file
    * 
    * @param typeName
    *           the type name to use
    * @param model
    *           A map containing all the properties of the model
    * @return the newly create type
    */
   public static Type buildType( final String typeName, Map<String, Object> model )
   {
      final String METHOD_NAME = "buildType";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { typeName, model } );
      }

      // The defaults file is read again on every call. Nothing is cached.
      Type type = buildType( typeName, model, getDefaults() );

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.exiting( CLASS_NAME, METHOD_NAME, type );
      }

      return type;
   }

   /**
    * Creates a type from a JSON string
    * 
    * @param typeName
    *           the type name to use
    * @param json
    *           The string containing the Json
    * @return the newly created type
    */
   public static Type buildType( final String typeName, String json )
   {
      final String METHOD_NAME = "buildType";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { typeName, json } );
      }

      // if the type is null, then we know we didn't come out of this method in a normal way
      Type type = null;

      // Only IOException from decoding is rewrapped. Exceptions from building the type pass
      // through unchanged.
      try
      {
         @SuppressWarnings("unchecked")
         Map<String, Object> model = (Map<String, Object> )Json.decode( json, true );

         // Let detail exceptions pass -- this catch all it to rethrow the json reader exception
         // as a data format exception
         type = buildType( typeName, model );
      }

      catch ( IOException e )
      {
         throw new DataFormatException( Messages.___2( "PARSE_FROM_STRING", typeName, json, e.getLocalizedMessage() ), e );
      }

      finally
      {
         // Runs on both paths. type is still null here when decoding or building threw.
         if ( logger.isLoggable( Level.FINER ) )
         {
            logger.exiting( CLASS_NAME, METHOD_NAME, type );
         }
      }

      return type;
   }

   /**
    * Creates a type from a reader with the JSON
    * 
    * @param typeName
    *           the type name to use
    * @param json
    *           the reader that contains the JSON data
    * @return the newly created type
    */
   public static Type buildType( final String typeName, Reader json )
   {
      final String METHOD_NAME = "buildType";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { typeName, json } );
      }

      Type type = null;
      // Same handling as the String overload, but the message names the reader.
      try
      {
         @SuppressWarnings("unchecked")
         Map<String, Object> model = (Map<String, Object> )Json.decode( json, true );
         type = buildType( typeName, model );
      }

      catch ( IOException e )
      {
         throw new DataFormatException( Messages.___2( "PARSE_FROM_READER", typeName, json, e.getLocalizedMessage() ), e );
      }

      finally
      {
         if ( logger.isLoggable( Level.FINER ) )
         {
            logger.exiting( CLASS_NAME, METHOD_NAME, type );
         }
      }

      return type;
   }

   /**
    * @param typeName
    *           the type name to use
    * @param json
    *           stream with JSON data
    * @return a new type
    */
   public static Type buildType( final String typeName, InputStream json )
   {
      final String METHOD_NAME = "buildType";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { typeName, json } );
      }

      Type type = null;
      // Same handling as the String overload, but the message names the stream.
      try
      {
         @SuppressWarnings("unchecked")
         Map<String, Object> model = (Map<String, Object> )Json.decode( json, true );
         type = buildType( typeName, model );
      }

      catch ( IOException e )
      {
         throw new DataFormatException( Messages.___2( "PARSE_FROM_STREAM", typeName, json, e.getLocalizedMessage() ), e );
      }

      finally
      {
         if ( logger.isLoggable( Level.FINER ) )
         {
            logger.exiting( CLASS_NAME, METHOD_NAME, type );
         }
      }

      return type;
   }

   /**
    * 
    * @param typeName
    *           name of type to create
    * @param json
    *           a JSON file with the model declaration to be read from
    * @return the newly created type
    */
   public static Type buildType( final String typeName, File json )
   {
      final String METHOD_NAME = "buildType";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { typeName, json } );
      }

      Type type = null;

      // FileNotFoundException must be caught before IOException because it is a subclass. A
      // missing file becomes DataParseException, and a read or parse failure becomes
      // DataFormatException.
      try
      {
         InputStream is;
         is = new FileInputStream( json );
         @SuppressWarnings("unchecked")
         Map<String, Object> model;
         try
         {
            model = (Map<String, Object> )Json.decode( is, true );
         }
         finally
         {
            is.close();
         }
         type = buildType( typeName, model );
      }

      // Can't find the file
      catch ( FileNotFoundException e )
      {
         throw new DataParseException( Messages.___2( "PARSE_FILE_MISSING", typeName, json.getAbsoluteFile() ), e );
      }

      // Failed in reading
      catch ( IOException e )
      {
         throw new DataFormatException( Messages.___2( "PARSE_FROM_FILE",
                                                       typeName,
                                                       json.getAbsoluteFile(),
                                                       e.getLocalizedMessage() ), e );
      }

      finally
      {
         if ( logger.isLoggable( Level.FINER ) )
         {
            logger.exiting( CLASS_NAME, METHOD_NAME, type );
         }
      }

      return type;
   }

   /**
    * Reads /app/models/__defaults__.json through the virtual directory. buildType expects it to
    * contain the "calculated_fields" and "calculated_type_fields" maps.
    */
   protected static Map<String, Map<String, String>> getDefaults()
   {
      final String METHOD_NAME = "getDefaults";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME );
      }

      File defaults_file = VDirectory.getVFile( "/app/models/__defaults__.json" );
      Map<String, Map<String, String>> defaults_model = null;
      try
      {

         InputStream is;
         is = new FileInputStream( defaults_file );
         try
         {
            defaults_model = (Map<String, Map<String, String>> )Json.decode( is, true );
         }
         finally
         {
            is.close();
         }
      }

      catch ( FileNotFoundException e )
      {
         // A missing defaults file is a DataParseException, the same as a missing model file.
         throw new DataParseException( Messages.___2( "MISSING_DEFAULTS_FILE",
                                                                   defaults_file.getAbsolutePath() ), e );
      }

      catch ( IOException e )
      {
         throw new DataFormatException( Messages.___2( "MODEL_DECLARATION_FORMAT_ERROR",
                                                       defaults_file.getAbsolutePath() ), e );
      }

      finally
      {
         if ( logger.isLoggable( Level.FINER ) )
         {
            logger.exiting( CLASS_NAME, METHOD_NAME, defaults_model );
         }

      }

      return defaults_model;
   }

   /**
    * Extracts a field of type T from model and mixes it into defaults, and returns the mixed in map
    * 
    * @param field_name
    *           field to extract
    * @param model
    *           model to extract from
    * @param defaults
    *           defaults to mix into
    * @return the mixed in field (result in extension of field: defaults)
    */
   private static <T> Map<String, T> extractAndMixIn( String field_name, Map<String, ?> model, Map<String, T> defaults )
   {
      final String METHOD_NAME = "extractAndMixIn";

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.entering( CLASS_NAME, METHOD_NAME, new Object[] { field_name, model, defaults } );
      }

      // Copies defaults, so the caller's map is never changed. A null defaults map throws
      // NullPointerException here.
      Map<String, T> result = new LinkedHashMap<String, T>( defaults );
      Map<String, T> extracted = (Map<String, T> )model.get( field_name );
      extracted = Truth.ensureNotNull( extracted ) ? extracted : new LinkedHashMap<String, T>( 0 ); // make sure there IS a map
      // Model entries replace defaults with the same key, and an overridden key keeps its
      // default's position. For example, defaults {a:1, b:2} with model {b:3, c:4} gives {a:1,
      // b:3, c:4}.
      result.putAll( extracted ); // mix in

      if ( logger.isLoggable( Level.FINER ) )
      {
         logger.exiting( CLASS_NAME, METHOD_NAME, result );
      }

      return result;
   }

}
