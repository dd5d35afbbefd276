package zero.resource.format;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.Member;
import zero.resource.Type;
import zero.resource.exceptions.DataFormatException;
import zero.resource.exceptions.DataParseException;
import zero.resource.fields.AutoField;
import zero.resource.fields.Field;

/**
 * Utility class for dealing with JSON and Member interactions.
 * 
 */
public class Json {

  /*
   * Logging
   */
  private final static String     CLASS_NAME = Json.class.getCanonicalName();
  private final static Logger     logger     = Logger.getLogger(
      CLASS_NAME, 
      "zero.resource.messages"
      );

  // ----------------------------------------------------------------------------
  /**
   * Converts the provided InputStream of JSON into an object using the 
   * standard JSON package
   *  
   * @param is The InputStream to read
   * @return The object produced from parsing a JSON string
   */
  public static Object from_input_stream (InputStream is) {
    final String METHOD_NAME = "from_input_stream";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, is);

    Object result = null;
    try {
      // An I/O failure surfaces as DataParseException carrying only the message text.
      result = zero.json.Json.decode(is);
    } catch (IOException ioe) {
      throw new DataParseException(ioe.getMessage());
    } finally {
      if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }

    return(result);
  }

  
  /**
   * A List that contains names of fields that we should not consider when 
   * creating a Member from an inbound JSON object.
   */
  private final static List<String> IGNORES     = Arrays.asList("id", "updated");

  //----------------------------------------------------------------------------
  /**
   * Converts the given JSON Object to a Member object of the given Type. Fields 
   * present in the JSON object that are not present in the Type will be silently ignored. 
   * Fields that are in the Type but not in the JSON object are set to null.
   * 
   * @param jo The JSON object to translate into a Member
   * @param type The Type to assign to the new Member
   * @return The Member that was created
   */
  public static Member jsonObjectToMember (Map<String, Object> jo, Type type) {
    final String METHOD_NAME = "jsonObjectToMember";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { jo, type });

    Member member = null;
    try {
      Map<String, Object> valueMap = new LinkedHashMap<String, Object>();
      // The loop runs over the Type's fields, not the JSON keys. Unknown keys are dropped, absent
      // ones become null, and order follows the Type.
      for (String field_name : type.getFields().keySet()) {
        // "id" and "updated" are never taken from client input; they are left out of the value map
        // entirely.
        if (!IGNORES.contains(field_name))  {
          valueMap.put(field_name, jo.get(field_name));
        }
      }
      member = new Member(type, valueMap);
    } catch (Exception e) {
      // Any failure, including in the Member constructor, is reported as DataFormatException.
      throw new DataFormatException(e.getMessage());
    } finally {
      if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, member);
    }
    return(member);
  }

  // ----------------------------------------------------------------------------
  /**
   * Converts the given Member into a JSON Object that can be returned to a client.
   * 
   * @param member The Member to translate into a JSON Object
   * @return the generated JSON Object
   */
  public static Map<String, Object> memberToJsonObject (Member member) {
    final String METHOD_NAME = "memberToJsonObject";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, member);

    Map<String, Object> jo = null;
    try {
      // A HashMap, so output key order does not follow the Type's field order.
      jo = new HashMap<String, Object>();
      for (String field_name : member.getType().getFields().keySet()) {
        Field field_spec = member.getType().getField(field_name);
        // AutoField values go out raw. All others pass through their field's convertFrom, e.g. a
        // TimeField yields an "HH:mm:ss" string.
        if (field_spec instanceof AutoField) {
          jo.put(field_name, member.getProperty(field_name));
        } else {
          jo.put(field_name, field_spec.convertFrom(member.getProperty(field_name)));
        }
      }
    } catch (Exception e) {
      throw new DataFormatException(e.getMessage());
    } finally {
      if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, jo);
    }
    return(jo);
  }

  // ----------------------------------------------------------------------------
  /**
   * Converts the given Collection of Member objects into a List of JSON Objects.
   * 
   * @param collection The Collection of Member objects
   * @return the generated list of JSON Objects
   */
  public static List<Map<String, Object>> collectionToJsonArray (Collection<Member> collection) {
    final String METHOD_NAME = "collectionToJsonArray";
    if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, collection);

    List<Map<String, Object>> ja = null;
    try {
      ja = new ArrayList<Map<String, Object>>();
      // An empty collection gives an empty list. A failing member's DataFormatException is
      // rewrapped here with the same message.
      for (Member member : collection) {
        Map<String, Object> jo = memberToJsonObject(member);
        ja.add(jo);
      }
    } catch (Exception e) {
      throw new DataFormatException(e.getMessage());
    } finally {
      if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, ja);
    }
    return(ja);
  }
}
