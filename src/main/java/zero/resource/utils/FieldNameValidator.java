/*
 * Checks one model field name against naming rules and throws DataFormatException at the first
 * rule it breaks. The checks run in a fixed order: empty name, underscore placement, reserved
 * word, leading digit, whitespace, and then any character that is not a letter, digit or
 * underscore. A name that breaks several rules reports only the earliest. Reserved words live in
 * one static list shared by every instance and are compared after the name is upper-cased.
 */
package zero.resource.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import zero.resource.exceptions.DataFormatException;

/**
 * Holds no instance state, so a new instance per call and a shared one behave the same.
 */
public class FieldNameValidator
{

   /**
    * The model name only feeds the error messages; a null fieldName fails with
    * NullPointerException at the first length call.
    */
   public void validate( String modelName, String fieldName )
   {
      // This check must come first, because the digit test below reads charAt(0) and would throw
      // StringIndexOutOfBoundsException on an empty name.
      if ( fieldName.length() == 0 )
      {
         throw new DataFormatException( "Model -> " + modelName + " has a field name that is an empty string" );
      }

      // Visits every underscore by resuming the search one past the last hit; for "a_b_c" it sees
      // index 1, then 3, then stops when indexOf returns -1.
      for ( int index = fieldName.indexOf( '_' ); index > -1; index = fieldName.indexOf( '_', index + 1 ) )
      {

         if ( index > 0 )
         {

            // Only an underscore directly followed by another is rejected, so a trailing
            // underscore as in "abc_" passes because index + 1 equals the length. For "a__b" the
            // underscore at 1 is followed by one at 2, and the name is rejected.
            if ( index + 1 < fieldName.length() && fieldName.charAt( index + 1 ) == '_' )
            {

               throw new DataFormatException( Messages.___2( "TOO_MANY_UNDERSCORES", fieldName, modelName ) );

            }
         }

         else if ( index == 0 )
         {

            // The loop reaches index 0 before any other underscore, so "__x" reports a leading
            // underscore rather than a doubled one.
            throw new DataFormatException( Messages.___2( "CANNOT_START_WITH_UNDERSCORE", fieldName, modelName ) );

         }
      }

      // Locale.ROOT keeps the upper-casing independent of the default locale, so "select" and
      // "Select" both match SELECT. Entries such as ROUND_CEILING pass the underscore checks, so
      // only this test rejects them.
      if ( reservedWords.contains( fieldName.toUpperCase( Locale.ROOT ) ) )
      {

         throw new DataFormatException( Messages.___2( "RESERVED_WORD", fieldName, modelName ) );

      }

      // Only the first UTF-16 char is tested: "1abc" fails here, while "a1" does not.
      if ( Character.isDigit( fieldName.charAt( 0 ) ) )
      {

         throw new DataFormatException( Messages.___2( "DIGIT_FIRST_CHAR", fieldName, modelName ) );

      }

      // Runs before the character check, so "a b" reports WHITESPACE rather than BAD_CHARS. Each
      // char position is tested, and at the low half of a surrogate pair codePointAt returns that
      // half alone, which is never whitespace.
      for ( int i = 0; i < fieldName.length(); ++i )
      {

         int codePoint = fieldName.codePointAt( i );
         if ( Character.isWhitespace( codePoint ) )
         {

            throw new DataFormatException( Messages.___2( "WHITESPACE", fieldName, modelName ) );

         }
      }

      // Steps by code point, so a character outside the Basic Multilingual Plane is tested once as
      // a whole; letters and digits of any script pass.
      for ( int i = 0; i < fieldName.length(); i += Character.charCount( fieldName.codePointAt( i ) ) )
      {

         int codePoint = fieldName.codePointAt( i );
         if ( !Character.isLetterOrDigit( codePoint ) && fieldName.charAt( i ) != '_' )
         {

            // The reported position is a UTF-16 index: for "a-b" the hyphen is reported at 1.
            throw new DataFormatException(
                                     Messages.___2( "BAD_CHARS", fieldName, modelName, Strings.codePointToString( codePoint ), Integer.valueOf( i ) ) );

         }
      }

   }

   /**
    * Returns the shared static list itself. It comes from Arrays.asList, so add and remove throw
    * UnsupportedOperationException, while set changes the words seen by every validator.
    */
   public List<String> getReservedWords()
   {
      return reservedWords;
   }

   /**
    * Every entry is upper-case to match the upper-cased name tested in validate, and contains
    * scans the list linearly on each call.
    */
   private static List<String> reservedWords = Arrays.asList( new String[] {

   "ACTIVATE", "DOCUMENT", "LOCK", "ROUND_CEILING", "ADD", "DOUBLE", "LOCKMAX", "ROUND_DOWN", "AFTER", "DROP",
         "LOCKSIZE", "ROUND_FLOOR", "ALIAS", "DSSIZE", "LONG", "ROUND_HALF_DOWN", "ALL", "DYNAMIC", "LOOP",
         "ROUND_HALF_EVEN", "ALLOCATE", "EACH", "MAINTAINED", "ROUND_HALF_UP",

         "ALLOW", "EDITPROC", "MATERIALIZED", "ROUND_UP", "ALTER", "ELSE", "MAXVALUE", "ROUTINE", "AND", "ELSEIF",
         "MICROSECOND", "ROW",

         "ANY", "ENABLE", "MICROSECONDS", "ROW_NUMBER", "AS", "ENCODING", "MINUTE", "ROWNUMBER", "ASENSITIVE",
         "ENCRYPTION", "MINUTES", "ROWS",

         "ASSOCIATE", "END", "MINVALUE", "ROWSET", "ASUTIME", "END-EXEC", "MODE", "RRN",

         "AT", "ENDING", "MODIFIES", "RUN", "ATTRIBUTES", "ERASE", "MONTH", "SAVEPOINT",

         "AUDIT", "ESCAPE", "MONTHS", "SCHEMA",

         "AUTHORIZATION", "EVERY", "NAN", "SCRATCHPAD",

         "AUX", "EXCEPT", "NEW", "SCROLL",

         "AUXILIARY", "EXCEPTION", "NEW_TABLE", "SEARCH",

         "BEFORE", "EXCLUDING", "NEXTVAL", "SECOND",

         "BEGIN", "EXCLUSIVE", "NO", "SECONDS",

         "BETWEEN", "EXECUTE", "NOCACHE", "SECQTY",

         "BINARY", "EXISTS", "NOCYCLE", "SECURITY",

         "BUFFERPOOL", "EXIT", "NODENAME", "SELECT",

         "BY", "EXPLAIN", "NODENUMBER", "SENSITIVE",

         "CACHE", "EXTERNAL", "NOMAXVALUE", "SEQUENCE",

         "CALL", "EXTRACT", "NOMINVALUE", "SESSION",

         "CALLED", "FENCED", "NONE", "SESSION_USER",

         "CAPTURE", "FETCH", "NOORDER", "SET",

         "CARDINALITY", "FIELDPROC", "NORMALIZED", "SIGNAL",

         "CASCADED", "FILE", "NOT", "SIMPLE",

         "CASE", "FINAL", "NULL", "SNAN",

         "CAST", "FOR", "NULLS", "SOME",

         "CCSID", "FOREIGN", "NUMPARTS", "SOURCE",

         "CHAR", "FREE", "OBID", "SPECIFIC",

         "CHARACTER", "FROM", "OF", "SQL",

         "CHECK", "FULL", "OLD", "SQLID",

         "CLONE", "FUNCTION", "OLD_TABLE", "STACKED",

         "CLOSE", "GENERAL", "ON", "STANDARD",

         "CLUSTER", "GENERATED", "OPEN", "START",

         "COLLECTION", "GET", "OPTIMIZATION", "STARTING",

         "COLLID", "GLOBAL", "OPTIMIZE", "STATEMENT",

         "COLUMN", "GO", "OPTION", "STATIC",

         "COMMENT", "GOTO", "OR", "STATMENT",

         "COMMIT", "GRANT", "ORDER", "STAY",

         "CONCAT", "GRAPHIC", "OUT", "STOGROUP",

         "CONDITION", "GROUP", "OUTER", "STORES",

         "CONNECT", "HANDLER", "OVER", "STYLE",

         "CONNECTION", "HASH", "OVERRIDING", "SUBSTRING",

         "CONSTRAINT", "HASHED_VALUE", "PACKAGE",

         "CONTAINS", "HAVING", "PADDED", "SYNONYM",

         "CONTINUE", "HINT", "PAGESIZE", "SYSFUN",

         "COUNT", "HOLD", "PARAMETER", "SYSIBM",

         "COUNT_BIG", "HOUR", "PART", "SYSPROC",

         "CREATE", "HOURS", "PARTITION", "SYSTEM",

         "CROSS", "IDENTITY", "PARTITIONED", "SYSTEM_USER",

         "CURRENT", "IF", "PARTITIONING", "TABLE",

         "CURRENT_DATE", "IMMEDIATE", "PARTITIONS", "TABLESPACE",

         "CURRENT_LC_CTYPE", "IN", "PASSWORD", "THEN",

         "CURRENT_PATH", "INCLUDING", "PATH", "TIME",

         "CURRENT_SCHEMA", "INCLUSIVE", "PIECESIZE", "TIMESTAMP",

         "CURRENT_SERVER", "INCREMENT", "PLAN", "TO",

         "CURRENT_TIME", "INDEX", "POSITION", "TRANSACTION",

         "CURRENT_TIMESTAMP", "INDICATOR", "PRECISION", "TRIGGER",

         "CURRENT_TIMEZONE", "INF", "PREPARE", "TRIM",

         "CURRENT_USER", "INFINITY", "PREVVAL", "TRUNCATE",

         "CURSOR", "INHERIT", "PRIMARY", "TYPE",

         "CYCLE", "INNER", "PRIQTY", "UNDO",

         "DATA", "INOUT", "PRIVILEGES", "UNION",

         "DATABASE", "INSENSITIVE", "PROCEDURE", "UNIQUE",

         "DATAPARTITIONNAME", "INSERT", "PROGRAM", "UNTIL",

         "DATAPARTITIONNUM", "INTEGRITY", "PSID", "UPDATE",

         "DATE", "INTERSECT", "PUBLIC", "USAGE",

         "DAY", "INTO", "QUERY", "USER",

         "DAYS", "IS", "QUERYNO", "USING",

         "DB2GENERAL", "ISOBID", "RANGE", "VALIDPROC",

         "DB2GENRL", "ISOLATION", "RANK", "VALUE",

         "DB2SQL", "ITERATE", "READ", "VALUES",

         "DBINFO", "JAR", "READS", "VARIABLE",

         "DBPARTITIONNAME", "JAVA", "RECOVERY", "VARIANT",

         "DBPARTITIONNUM", "JOIN", "REFERENCES", "VCAT",

         "DEALLOCATE", "KEEP", "REFERENCING", "VERSION",

         "DECLARE", "KEY", "REFRESH", "VIEW",

         "DEFAULT", "LABEL", "RELEASE", "VOLATILE",

         "DEFAULTS", "LANGUAGE", "RENAME", "VOLUMES",

         "DEFINITION", "LATERAL", "REPEAT", "WHEN",

         "DELETE", "LC_CTYPE", "RESET", "WHENEVER",

         "DENSE_RANK", "LEAVE", "RESIGNAL", "WHERE",

         "DENSERANK", "LEFT", "RESTART", "WHILE",

         "DESCRIBE", "LIKE", "RESTRICT", "WITH",

         "DESCRIPTOR", "LINKTYPE", "RESULT", "WITHOUT",

         "DETERMINISTIC", "LOCAL", "RESULT_SET_LOCATOR", "WLM",

         "DIAGNOSTICS", "LOCALDATE", "RETURN", "WRITE",

         "DISABLE", "LOCALE", "RETURNS", "XMLELEMENT",

         "DISALLOW", "LOCALTIME", "REVOKE", "XMLEXISTS",

         "DISCONNECT", "LOCALTIMESTAMP", "RIGHT", "XMLNAMESPACES",

         "DISTINCT", "LOCATOR", "ROLE", "YEAR",

         "DO", "LOCATORS", "ROLLBACK", "YEARS" } );

}
