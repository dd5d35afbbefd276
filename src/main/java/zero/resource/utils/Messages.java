/*
 * Declares the lookup keys, configuration paths and SQL text fragments shared across the resource
 * layer, and turns keys into user-facing text. A single resource bundle is loaded once, when the
 * class initialises, and the two getString overloads read every message from it. The short-named
 * methods only forward to those overloads. A key missing from the bundle yields a placeholder
 * string instead of an exception. If the bundle itself cannot be found, class initialisation
 * fails, and so does any first use of any constant or method here.
 */
package zero.resource.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	 
	// Put strings in this resource bundle
	public static final String MESSAGES_NAME = "zero.resource.messages";
	
    /**
     * Loaded in static initialisation with the default locale. A MissingResourceException here
     * surfaces as ExceptionInInitializerError, so the class becomes unusable rather than degrading
     * key by key.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = 
    		 ResourceBundle.getBundle(MESSAGES_NAME);
    
    /**
     * Each key constant below holds its own name as its value, so
     * getString(REFLECTION_WRITE_ERROR) looks up the bundle entry literally named
     * REFLECTION_WRITE_ERROR; renaming a value means renaming the bundle entry too.
     */
    public static final String REFLECTION_WRITE_ERROR = "REFLECTION_WRITE_ERROR";
    public static final String REFLECTION_READ_ERROR = "REFLECTION_READ_ERROR";
    public static final String BAD_LIMIT_PARAMS = "BAD_LIMIT_PARAMS";
    public static final String BAD_LIMIT_RANGE = "BAD_LIMIT_RANGE";
    public static final String BAD_LIMIT_INDEX = "BAD_LIMIT_INDEX";
    public static final String MEMBER_CONVERTED = "MEMBER_CONVERTED";
    public static final String USING_SQL = "USING_SQL";
    public static final String INSERTED_MEMBER = "INSERTED_MEMBER";
    public static final String RETRIEVED_MEMBER = "RETRIEVED_MEMBER";
    public static final String RETRIEVE_RETURNED_TOO_MUCH = "RETRIEVE_RETURNED_TOO_MUCH";
    public static final String MEMBER_DOES_NOT_EXIST ="MEMBER_DOES_NOT_EXIST";
    public static final String MEMBER_NOT_DELETED = "MEMBER_NOT_DELETED";
    public static final String MEMBER_NOT_UPDATED = "MEMBER_NOT_UPDATED";
    public static final String PARSE_FAILED = "PARSE_FAILED";
    public static final String WHERE_CLAUSE_FAILED = "WHERE_CLAUSE_FAILED";
    public static final String IN_OPERATOR_ERROR = "IN_OPERATOR_ERROR";
    public static final String CALCULATED_FIELD_EXCEPTION = "CALCULATED_FIELD_EXCEPTION";
    public static final String LIST_ERROR = "LIST_ERROR";
    public static final String EXCLUDE_FAILED = "EXCLUDE_FAILED";
    public static final String FILTER_FAILED = "FILTER_FAILED";
    public static final String ORDERBY_FAILED = "ORDERBY_FAILED";
    public static final String IN_FAILED = "IN_FAILED";
    public static final String USING_CACHED_RESULTS = "USING_CACHED_RESULTS";
    /**
     * These path constants are not bundle keys and never go through getString; they are
     * slash-separated configuration locations used as plain strings.
     */
    public static final String QUERY_SEPARATOR_URI = "/config/resource/query-separator";
    public static final String QUERY_TERMS_URI = "/config/resource/query-terms";
    public static final String DATE_FIELDS_URI = "/config/resource/date-elements";
    /**
     * The %s placeholder is meant for String.format, not MessageFormat; for example, formatting
     * with "main" gives /request/db/main/connection.
     */
    public static final String CONNECTION_URI = "/request/db/%s/connection";
    public static final String MANAGER_URI = "/request/db/%s/manager";
    public static final String DB_KEY_URI = "/config/resource/dbKey";
    public static final String COLLECTION_PROPERTIES_URI = "/config/resource/collection-properties";
    public static final String SHOULD_MANAGER_CACHE = "/config/resource/cache-manager";
    /**
     * The *_TEMPLATE and FIELD_* names from here on are again bundle keys, so the SQL patterns
     * live in the bundle and take MessageFormat arguments through the varargs getString.
     */
    public static final String INSERT_SQL_TEMPLATE = "INSERT_SQL_TEMPLATE";
    public static final String UPDATE_SQL_TEMPLATE = "UPDATE_SQL_TEMPLATE";
    public static final String UPDATE_FIELD_ELEMENT = "UPDATE_FIELD_ELEMENT";
    public static final String UPDATE_FIELD_JOINER = "UPDATE_FIELD_JOINER";
    
    public static final String DELETE_SQL_TEMPLATE = "DELETE_SQL_TEMPLATE";
    public static final String FIELD_AND_OPERATOR = "FIELD_AND_OPERATOR";
    public static final String FIELD_IN = "FIELD_IN";
    public static final String BETWEEN_FIELDS = "BETWEEN_FIELDS";
    public static final String PREDICATE_TEMPLATE = "PREDICATE_TEMPLATE";
    public static final String MAPPED_FIELD_TEMPLATE = "MAPPED_FIELD_TEMPLATE";
    public static final String FIELD_TEMPLATE = "FIELD_TEMPLATE";
    /**
     * From here the constants are literal text pieces used as-is, not keys; passing one to
     * getString would produce the MISSING RESOURCE placeholder unless the bundle happens to define
     * it.
     */
    public static final String EQUALS = "equals";
    public static final String WHERE_KEY = "where";
    public static final String PARAMS_KEY = "params";
    public static final String COMMA = ",";
    public static final String COMMA_SPACE = ", ";
    public static final String Q_MARK = "?";
    public static final String IN = "in";
    public static final String BETWEEN = "between";
    public static final String SELECT = "SELECT";
    public static final String FROM = "FROM";
    public static final String WHERE = "WHERE";
    public static final String WILDCARD = "*";
    /**
     * AND and ORDER_BY carry their own surrounding spaces, so they can be concatenated directly
     * between clause parts without adding SPACE.
     */
    public static final String AND = " AND ";
    public static final String DASH = "-";
    public static final String DESC = "DESC";
    public static final String ASC = "ASC";
    public static final String ORDER_BY = "ORDER BY ";
    public static final String SPACE = " ";
    public static final String USING_CLASSLOADER = "USING_CLASSLOADER";
    public static final String LOAD_RUN_SCRIPT = "LOAD_RUN_SCRIPT";
    public static final String PARSING_TYPE="PARSING_TYPE";
    public static final String TYPE_AND_FIELDS = "TYPE_AND_FIELDS";
    public static final String TYPE_AND_FIELDS_ERROR = "TYPE_AND_FIELDS_ERROR";
    public static final String TYPE_AND_FIELDS_ERROR_2 = "TYPE_AND_FIELDS_ERROR_2";
    public static final String TYPE_FIELD_INITIALIZED = "TYPE_FIELD_INITIALIZED";
    public static final String TYPE_AND_CALC_FIELDS = "TYPE_AND_CALC_FIELDS";
    public static final String TYPE_AND_CALC_TYPE_FIELDS = "TYPE_AND_CALC_TYPE_FIELDS";
    public static final String TYPE_AND_DB_TABLE = "TYPE_AND_DB_TABLE";
    public static final String TYPE_AND_COLLECTIONS = "TYPE_AND_COLLECTIONS";
    public static final String TYPE_INITIALIZED = "TYPE_INITIALIZED";
    public static final String TYPE_FINALIZED = "TYPE_FINALIZED";
    public static final String EXTRACT_FIELD = "EXTRACT_FIELD";
    public static final String TYPE_REGISTERED = "TYPE_REGISTERED";
    public static final String TYPE_FOUND = "TYPE_FOUND";
    public static final String TYPE_UPDATED = "TYPE_UPDATED";
    public static final String MISSING_DEFAULTS_FILE = "MISSING_DEFAULTS_FILE";
    public static final String MODEL_DECLARATION_FORMAT_ERROR = "MODEL_DECLARATION_FORMAT_ERROR";
    public static final String DEFAULT_CALCULATED_FIELDS = "DEFAULT_CALCULATED_FIELDS";
    public static final String DEFAULT_CALCULATED_TYPE_FIELDS = "DEFAULT_CALCULATED_TYPE_FIELDS";
    public static final String FIELD_CREATION_ERROR = "FIELD_CREATION_ERROR";
	  public static final String FIELD_CLASS_MISSING = "FIELD_CLASS_MISSING";
	  public static final String MEMBER_INTIALIZATION_ERROR = "MEMBER_INTIALIZATION_ERROR";
	  /**
	   * Punctuation fragments with fixed spacing, for assembling readable strings by
	   * concatenation.
	   */
	  public static final String COLON_SPACE = ": ";
	  public static final String AMPERSAND = "@";
	  public static final String SPACE_LEFT_PARANTHESES = " (";
	  public static final String EQUAL = "=";
	  public static final String RIGHT_PARANTHESES_SPACE = ") ";
	  public static final String RIGHT_PARANTHESES = ")";
	  public static final String NULL = "null";
	  public static final String AUTO_FIELD_PRIMARY_KEY_ERROR = "AUTO_FIELD_PRIMARY_KEY_ERROR";
	  public static final String FIELD_ERROR_INTEGER = "FIELD_ERROR_INTEGER";
	  public static final String FIELD_ERROR_BOOLEAN = "FIELD_ERROR_BOOLEAN";
	  public static final String FIELD_ERROR_CHAR = "FIELD_ERROR_CHAR";
	  public static final String FIELD_ERROR_DATE = "FIELD_ERROR_DATE";
	  public static final String FIELD_ERROR_DATETIME_CREATION = "FIELD_ERROR_DATETIME_CREATION";
	  public static final String FIELD_ERROR_DATETIME_CREATION_2 = "FIELD_ERROR_DATETIME_CREATION_2";
	  public static final String FIELD_ERROR_DATETIME="FIELD_ERROR_DATETIME";
	  public static final String FIELD_ERROR_DECIMAL_CREATION = "FIELD_ERROR_DECIMAL_CREATION";
	  public static final String FIELD_ERROR_DECIMAL_CREATION_2 = "FIELD_ERROR_DECIMAL_CREATION_2";
	  public static final String FIELD_ERROR_DECIMAL_CREATION_3 = "FIELD_ERROR_DECIMAL_CREATION_3";
	  public static final String FIELD_ERROR_DECIMAL = "FIELD_ERROR_DECIMAL";
	  public static final String FIELD_ERROR_FLOAT = "FIELD_ERROR_FLOAT";
	  public static final String FIELD_ERROR_TEXT = "FIELD_ERROR_TEXT";
	  public static final String FIELD_ERROR_EMAIL = "FIELD_ERROR_EMAIL";
	  public static final String FIELD_ERROR_TIME = "FIELD_ERROR_TIME";
	  public static final String FIELD_ERROR_FLOAT_2 = "FIELD_ERROR_FLOAT_2";
	  public static final String FIELD_ERROR_EMAIL_2 = "FIELD_ERROR_EMAIL_2";
	  public static final String FIELD_ERROR_PHONE = "FIELD_ERROR_PHONE";
	  public static final String FIELD_ERROR_STATE = "FIELD_ERROR_STATE";
	  public static final String DB_TYPE_CONVERSION="DB_TYPE_CONVERSION";
	  public static final String FIELD_NAME_ERROR = "FIELD_NAME_ERROR";
    public static final String FIELD_REQUIRED = "FIELD_REQUIRED";
    public static final String FIELD_INVALID_OPTION = "FIELD_INVALID_OPTION";
    public static final String CONDITION_TYPE_ERROR = "CONDITION_TYPE_ERROR";
    public static final String GUTIL_FILE_NOT_FOUND = "GUTIL_FILE_NOT_FOUND";
    public static final String PRIMARY_KEY_ERROR = "PRIMARY_KEY_ERROR";
    public static final String VENDOR_ERROR = "VENDOR_ERROR";
    public static final String ENTRY_TO_MEMBER = "ENTRY_TO_MEMBER";
    public static final String FEED_FAILED = "FEED_FAILED";
    public static final String ATOM_TITLE = "ATOM_TITLE";
    public static final String ATOM_UPDATED = "ATOM_UPDATED";
    public static final String ATOM_ENTRY_SUMMARY = "ATOM_ENTRY_SUMMARY";
    public static final String ATOM_ENTRY_CONTENT = "ATOM_ENTRY_CONTENT";
    public static final String ATOM_ENTRY_AUTHOR_NAME = "ATOM_ENTRY_AUTHOR_NAME";
    public static final String ATOM_ENTRY_TITLE = "ATOM_ENTRY_TITLE";
    public static final String ATOM_ENTRY_UPDATED = "ATOM_ENTRY_UPDATED";
    public static final String ATOM_ENTRY_LINK = "ATOM_ENTRY_LINK";
    public static final String ATOM_ENTRY_ID = "ATOM_ENTRY_ID";
    public static final String ATOM_ID = "ATOM_ID";
    public static final String ATOM_LINK = "ATOM_LINK";
    public static final String NO_MIMETYPE = "NO_MIMETYPE";
    public static final String TYPE_DOES_NOT_EXIST = "TYPE_DOES_NOT_EXIST";
    public static final String MEMBER_DOES_NOT_EXIST_2 = "MEMBER_DOES_NOT_EXIST_2";
    public static final String DATA_PARSE_ERROR = "DATA_PARSE_ERROR";
    public static final String FORMATTING_ERROR = "FORMATTING_ERROR";
    public static final String STREAMING_ERROR = "STREAMING_ERROR";
    public static final String VALIDATION_UNSUCCESSFUL = "VALIDATION_UNSUCCESSFUL";
    public static final String REQUEST_QUERY_BAD = "REQUEST_QUERY_BAD";
    public static final String DELETE_UNSUCCESSFUL = "DELETE_UNSUCCESSFUL";
    public static final String UNSUPPORTED_FORMAT = "UNSUPPORTED_FORMAT";
    public static final String BAD_PAGING_PARAMETERS = "BAD_PAGING_PARAMETERS";
    public static final String USING_TYPE = "USING_TYPE";
    public static final String USING_FIELDS = "USING_FIELDS";
    public static final String EXTRACTED_VALUES = "EXTRACTED_VALUES";
    public static final String BAD_CG = "BAD_CG";
    public static final String TYPE_DOES_NOT_EXIST_2 = "TYPE_DOES_NOT_EXIST_2";
    public static final String USING_MEMBER = "USING_MEMBER";
    public static final String USING_CACHED_COUNT = "USING_CACHED_COUNT";
    public static final String COUNT_QUERY = "COUNT_QUERY";
    public static final String BAD_RETURN_SIZE = "BAD_RETURN_SIZE";
    public static final String PARSE_FROM_FILE = "PARSE_FROM_FILE";
    public static final String PARSE_FROM_STREAM = "PARSE_FROM_STREAM";
    public static final String PARSE_FROM_READER = "PARSE_FROM_READER";
    public static final String PARSE_FROM_STRING = "PARSE_FROM_STRING";
    public static final String PARSE_FILE_MISSING = "PARSE_FILE_MISSING";
    public static final String FIXTURE_PARSE_ERROR = "FIXTURE_PARSE_ERROR";
    
    
    /**
     * Same lookup as getString(key): the raw pattern is returned without MessageFormat processing,
     * so any {0} placeholder stays literal.
     */
    public static String __(String key){
    	return getString(key);
    }
    
    /**
     * Forwards the varargs array unchanged, so the pattern is always run through MessageFormat,
     * even when no arguments are given.
     */
    public static String ___2(String key, Object... args ){
    	return getString(key, args );
    }
 
    
    /**
     * Returns the bundle text verbatim; for an absent key such as FOO it returns "MISSING
     * RESOURCE: FOO" instead of throwing. A call with only a key binds to this overload rather
     * than the varargs one.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return "MISSING RESOURCE: " + key;
        }
    }
 
   
    /**
     * MessageFormat fills {n} placeholders from args by position; for example, a pattern "Field
     * {0} failed" with args ("age") gives "Field age failed". MessageFormat also treats single
     * quotes as escapes, so patterns read here need doubled apostrophes, unlike patterns read by
     * the one-argument overload.
     */
    public static String getString(String key, Object... args) {
        try {
            String message = RESOURCE_BUNDLE.getString(key);
            
            // A malformed pattern makes MessageFormat throw IllegalArgumentException, which is not
            // caught; only a missing key falls back to the placeholder.
            return MessageFormat.format(message, args);
            
        } catch (MissingResourceException e) {
            return "MISSING RESOURCE: " + key;
        }
    }
}
