package zero.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Text;

import zero.atom.decode.ContentDecoder;
import zero.atom.decode.DateDecoder;
import zero.atom.decode.EntryDecoder;
import zero.atom.decode.FeedDecoder;
import zero.atom.decode.IriDecoder;
import zero.atom.decode.PersonDecoder;
import zero.atom.decode.TextDecoder;
import zero.atom.encode.ContentEncoder;
import zero.atom.encode.DateEncoder;
import zero.atom.encode.EntryEncoder;
import zero.atom.encode.FeedEncoder;
import zero.atom.encode.IriEncoder;
import zero.atom.encode.PersonEncoder;
import zero.atom.encode.TextEncoder;
import zero.core.context.GlobalContext;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.exceptions.XMLEncodeException;

/**
 * Static utility methods for converting to and from the Atom Syndication
 * Format.
 * <p>
 * The {@code encode} methods write an object as the named Atom element (by
 * default {@code feed}) to a {@code String}, {@code OutputStream} or
 * {@code Writer}. The {@code decode} methods read the named Atom element from
 * a {@code String}, {@code InputStream}, {@code Reader} or {@code URL}.
 * Element names without an encoder or decoder cause an exception.
 */

public class Atom {
  /**
   * Serves both as the logger name and as the source class passed to entering/exiting, so log
   * records from every method are attributed to this class.
   */
  private static final String CLASS_NAME = Atom.class.getCanonicalName();

  /**
   * Loading the "zero.atom.messages" resource bundle happens during class initialization. If the
   * bundle cannot be found, Logger.getLogger throws MissingResourceException and the Atom class
   * fails to initialize.
   */
  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.atom.messages");

  // Error messages
  public static final String NO_DECODER_FOR_ELEMENT = "No decoder for element named: ";
  /**
   * Each message ends in ": " because callers append the element name or URL to it. For example,
   * "No encoder for element named: generator".
   */
  public static final String NO_ENCODER_FOR_ELEMENT = "No encoder for element named: ";
  public static final String URL_CONNECT_ERROR = "Error connecting to URL: ";
  public static final String INVALID_DATA_STRUCTURE = "Invalid data structure for element type: ";
  public static final String EXCEPTION_WHILE_WRITING = "Exception occurred while writing element: ";
  public static final String INVALID_DATA_TYPE = "Invalid data type for element type: ";
  public static final String INTERNAL_ERROR = "Internal error: ";

  // Request context keys
  public static final String REQUEST_ATOM_DOCTYPE = "/request/atom/docType";
  public static final String REQUEST_ATOM_OUTPUT = "/request/atom/output";
  public static final String REQUEST_ATOM_RESOURCENAME = "/request/atom/resourceName";
  public static final String REQUEST_ATOM_KEY = "/request/atom";

  // Config context keys
  public static final String CONFIG_ATOM_KEY = "/config/atom";
  public static final String CONFIG_ATOM_EDIT = "/config/atom/edit";
  /**
   * The constant is named INDENT but the key is "prettyPrint". The short encode overloads read
   * this key for the formatted flag and default it to FALSE.
   */
  public static final String CONFIG_ATOM_INDENT = "/config/atom/prettyPrint";

  // Java types supported by the library
  public static final String LIST = "List";
  public static final String STRING = "String";
  public static final String MAP = "Map";
  public static final String DATE = "Date";
  public static final String INTEGER = "Integer";
  public static final String ATOMDATE = "AtomDate";
  public static final String CALENDAR = "Calendar";

  // <person> Element Types
  public static final String PERSON = "person";
  public static final String AUTHORS = "authors";
  public static final String AUTHOR = "author";
  public static final String PERSON_TYPE_DEFAULT = "String";

  // <link> Element Types
  public static final String LINKS = "links";
  public static final String LINK = "link";

  // <entry> Element Types
  public static final String ENTRY = "entry";
  public static final String ENTRY_TYPE_DEFAULT = "Map";
  public static final String ENTRIES = "entries";

  // <category> Element Types
  public static final String CATEGORY = "category";
  public static final String CATEGORY_TYPE_DEFAULT = "String";
  public static final String CATEGORIES = "categories";

  // <contributor> Element Types
  public static final String CONTRIBUTOR = "contributor";
  public static final String CONTRIBUTORS = "contributors";

  // <feed> Element Types
  public static final String FEED = "feed";
  public static final String EXTENSION = "extension";
  public static final String SOURCE = "source";

  // <content> Element Types
  public static final String CONTENT = "content";
  public static final String NO_CONTENT = "No Content";
  public static final String CONTENT_TYPE_DEFAULT = "Map";

  // <generator> Element Types
  public static final String GENERATOR = "generator";

  // <id> Element Types
  public static final String ID = "id";

  // <icon> Element Types
  public static final String ICON = "icon";

  // <logo> Element Types
  public static final String LOGO = "logo";

  // Date Element Types
  public static final String DATE_TYPE_DEFAULT = "Date";

  // <published> Element Types
  public static final String PUBLISHED = "published";

  // <updated> Element Types
  public static final String UPDATED = "updated";

  // <title> Element Types
  public static final String TITLE = "title";

  // <subtitle> Element Types
  public static final String SUBTITLE = "subtitle";

  // <summary> Element Types
  public static final String SUMMARY = "summary";

  // <rights> Element Types
  public static final String RIGHTS = "rights";

  // Text construct types
  public static final String TEXT_TYPE_DEFAULT = "String";
  /**
   * These are the lowercase text-construct type names. CONTENT_TYPE_VALUES and TEXT_TYPE_VALUES
   * below hold enum names instead, which are a separate set of strings.
   */
  public static final String TEXT = "text";
  public static final String HTML = "html";
  public static final String XHTML = "xhtml";

  // <term> Element Types
  public static final String TERM = "term";
  public static final String NO_TERM = "No Term";

  // <scheme> Element Types
  public static final String SCHEME = "scheme";

  // <label> Element Types
  public static final String LABEL = "label";

  // <name> Element Types
  public static final String NAME = "name";

  // <email> Element Types
  public static final String EMAIL = "email";

  // <uri> Element Types
  public static final String URI = "uri";

  // <version> Element Types
  public static final String VERSION = "version";

  // <value> Element Types
  public static final String VALUE = "value";
  public static final String NO_VALUE = "No Value";

  // <type> Element Types
  public static final String TYPE = "type";

  // <keys> Element Types
  public static final String KEYS = "keys";
  public static final String ALL_KEYS = "all_keys";

  // XOXO Microformat
  public static final String XOXO = "xoxo";

  // XML Namespace and Prefix
  public static final String NAMESPACE = "namespace";
  public static final String PREFIX = "prefix";

  // <link> Attribute Types
  public static final String HREF = "href";
  public static final String HREFLANG = "hreflang";
  public static final String LENGTH = "length";
  public static final String REL = "rel";
  public static final String ALT = "alt";
  public static final String SELF = "self";
  public static final String EDIT = "edit";

  /**
   * Sets of elements with the same type.
   */
  public static final Set<String> PERSON_ELEMENTS = new HashSet<String>();

  static {
    // Membership in these element sets decides which encoder and decoder a name is routed to. The
    // four sets are disjoint. If a name were added to two of them, the set tested first in encode
    // and doDecode would win.
    PERSON_ELEMENTS.add(AUTHOR);
    PERSON_ELEMENTS.add(CONTRIBUTOR);
  }

  public static final Set<String> TEXT_ELEMENTS = new HashSet<String>();

  static {
    TEXT_ELEMENTS.add(SUBTITLE);
    TEXT_ELEMENTS.add(TITLE);
    TEXT_ELEMENTS.add(SUMMARY);
    TEXT_ELEMENTS.add(RIGHTS);
  }

  public static final Set<String> DATE_ELEMENTS = new HashSet<String>();

  static {
    DATE_ELEMENTS.add(UPDATED);
    DATE_ELEMENTS.add(PUBLISHED);
  }

  public static final Set<String> IRI_ELEMENTS = new HashSet<String>();

  static {
    IRI_ELEMENTS.add(LOGO);
    IRI_ELEMENTS.add(ICON);
  }

  // Outer elements are of type <feed>
  public static final Set<String> FEED_KEYS = new HashSet<String>();

  static {
    // Feed keys
    FEED_KEYS.add(AUTHORS);
    FEED_KEYS.add(LINKS);
    FEED_KEYS.add(CATEGORIES);
    FEED_KEYS.add(CONTRIBUTORS);
    FEED_KEYS.add(GENERATOR);
    FEED_KEYS.add(ICON);
    FEED_KEYS.add(ID);
    FEED_KEYS.add(LOGO);
    FEED_KEYS.add(RIGHTS);
    FEED_KEYS.add(SUBTITLE);
    FEED_KEYS.add(TITLE);
    FEED_KEYS.add(UPDATED);
    // ENTRIES is the only key FEED_KEYS has that SOURCE_KEYS lacks. Apart from that, the two sets
    // are the same.
    FEED_KEYS.add(ENTRIES);
  }

  public static final Set<String> ENTRY_KEYS = new HashSet<String>();

  static {
    // Entry keys
    ENTRY_KEYS.add(AUTHORS);
    ENTRY_KEYS.add(LINKS);
    ENTRY_KEYS.add(CATEGORIES);
    ENTRY_KEYS.add(CONTRIBUTORS);
    ENTRY_KEYS.add(ID);
    ENTRY_KEYS.add(RIGHTS);
    // PUBLISHED and CONTENT appear only in ENTRY_KEYS. Entries, in turn, have no GENERATOR, ICON,
    // LOGO or SUBTITLE.
    ENTRY_KEYS.add(PUBLISHED);
    ENTRY_KEYS.add(SUMMARY);
    ENTRY_KEYS.add(TITLE);
    ENTRY_KEYS.add(UPDATED);
    ENTRY_KEYS.add(CONTENT);
  }

  public static final Set<String> SOURCE_KEYS = new HashSet<String>();

  static {
    // Source keys
    SOURCE_KEYS.add(AUTHORS);
    SOURCE_KEYS.add(LINKS);
    SOURCE_KEYS.add(CATEGORIES);
    SOURCE_KEYS.add(CONTRIBUTORS);
    SOURCE_KEYS.add(GENERATOR);
    SOURCE_KEYS.add(ICON);
    SOURCE_KEYS.add(ID);
    SOURCE_KEYS.add(LOGO);
    SOURCE_KEYS.add(RIGHTS);
    SOURCE_KEYS.add(SUBTITLE);
    SOURCE_KEYS.add(TITLE);
    SOURCE_KEYS.add(UPDATED);
  }

  public static final Set<String> CATEGORY_KEYS = new HashSet<String>();

  static {
    // Category keys
    CATEGORY_KEYS.add(TERM);
    CATEGORY_KEYS.add(SCHEME);
    CATEGORY_KEYS.add(LABEL);
  }

  public static final Set<String> GENERATOR_KEYS = new HashSet<String>();

  static {
    // Generator keys
    GENERATOR_KEYS.add(VERSION);
    // The same "uri" string is also a key in PERSON_KEYS. A key name alone therefore does not
    // identify the element it belongs to.
    GENERATOR_KEYS.add(URI);
    GENERATOR_KEYS.add(VALUE);
  }

  public static final Set<String> LINK_KEYS = new HashSet<String>();

  static {
    // Link keys
    LINK_KEYS.add(HREF);
    LINK_KEYS.add(REL);
    LINK_KEYS.add(HREFLANG);
    LINK_KEYS.add(LENGTH);
  }

  public static final Set<String> PERSON_KEYS = new HashSet<String>();

  static {
    // Person keys
    PERSON_KEYS.add(NAME);
    PERSON_KEYS.add(URI);
    PERSON_KEYS.add(EMAIL);
  }

  public static final Set<String> CONTENT_KEYS = new HashSet<String>();

  static {
    // Content keys
    CONTENT_KEYS.add(TYPE);
    CONTENT_KEYS.add(VALUE);
  }

  public static final Set<String> CONTENT_TYPE_VALUES = new HashSet<String>();

  static {
    // Content values
    for (Content.Type t : Content.Type.values()) {
      // Holds Enum.name() of each Abdera Content.Type constant, exactly as declared, with no case
      // change.
      CONTENT_TYPE_VALUES.add(t.name());
    }
  }

  public static final Set<String> TEXT_KEYS = new HashSet<String>();

  static {
    // Text keys
    TEXT_KEYS.add(TYPE);
    TEXT_KEYS.add(VALUE);
  }

  public static final Set<String> TEXT_TYPE_VALUES = new HashSet<String>();
  static {
    // Text values
    for (Text.Type t : Text.Type.values()) {
      TEXT_TYPE_VALUES.add(t.name());
    }
  }

  /**
   * Maps each list key to the name of its item elements.
   */
  public static final HashMap<String, String> LIST_KEYS = new HashMap<String, String>();
  static {
    // Maps each plural list key to the element name of its items, so "authors" holds "author"
    // elements. Only these five names are list keys.
    LIST_KEYS.put(AUTHORS, AUTHOR);
    LIST_KEYS.put(CONTRIBUTORS, CONTRIBUTOR);
    LIST_KEYS.put(CATEGORIES, CATEGORY);
    LIST_KEYS.put(ENTRIES, ENTRY);
    LIST_KEYS.put(LINKS, LINK);
  }

  /**
   * Maps each element name to its allowed keys; null for simple elements.
   */
  public static final HashMap<String, Set<String>> ELEMENT_KEY_MAP =
      new HashMap<String, Set<String>>();
  static {
    // Static initializers run in textual order. The key sets above must already be assigned when
    // these puts run. If this block were moved above them, it would store nulls.
    ELEMENT_KEY_MAP.put(AUTHOR,
        PERSON_KEYS);
    ELEMENT_KEY_MAP
        .put(CONTRIBUTOR, PERSON_KEYS);
    ELEMENT_KEY_MAP
        .put(CATEGORY, CATEGORY_KEYS);
    ELEMENT_KEY_MAP.put(ENTRY, ENTRY_KEYS);
    ELEMENT_KEY_MAP.put(FEED, FEED_KEYS);
    ELEMENT_KEY_MAP.put(SOURCE,
        SOURCE_KEYS);
    ELEMENT_KEY_MAP.put(LINK, LINK_KEYS);
    ELEMENT_KEY_MAP.put(RIGHTS, TEXT_KEYS);
    ELEMENT_KEY_MAP.put(TITLE, TEXT_KEYS);
    ELEMENT_KEY_MAP.put(SUBTITLE, TEXT_KEYS);
    ELEMENT_KEY_MAP.put(SUMMARY,
        TEXT_KEYS);
    ELEMENT_KEY_MAP.put(CONTENT,
        CONTENT_KEYS);
    ELEMENT_KEY_MAP.put(GENERATOR,
        GENERATOR_KEYS);

    // These simple elements map to null. get() therefore returns null both for them and for an
    // unknown name such as "xoxo". Use containsKey to tell a known simple element from an unknown
    // one.
    ELEMENT_KEY_MAP.put(LOGO, null);
    ELEMENT_KEY_MAP.put(ICON, null);
    ELEMENT_KEY_MAP.put(ID, null);
    ELEMENT_KEY_MAP.put(PUBLISHED, null);
    ELEMENT_KEY_MAP.put(UPDATED, null);
  }

  /**
   * @param objectToEncode The object to be Encoded
   * @return The Atom representation of objectToEncode
   * @throws XMLEncodeException
   */
  public static String encode(Object objectToEncode) throws XMLEncodeException {
    // The element defaults to feed, with no resource name and no document creation. The config
    // value is cast to Boolean, so a non-Boolean stored under the prettyPrint key throws
    // ClassCastException here.
    return encode(objectToEncode, FEED, null, false, (Boolean) GlobalContext
        .zget(CONFIG_ATOM_INDENT, Boolean.FALSE));
  }

  /**
   * @param objectToEncode The object to be Encoded
   * @param elementName The name of the outermost Atom element in the data
   * @return The Atom representation of objectToEncode
   * @throws XMLEncodeException
   */
  public static String encode(Object objectToEncode, String elementName)
      throws XMLEncodeException {
    return encode(objectToEncode, elementName, null, false, (Boolean) GlobalContext
        .zget(CONFIG_ATOM_INDENT, Boolean.FALSE));
  }

  /**
   * @param objToEncode The object to be encoded
   * @param elementName The name of the outermost Atom element in the data
   * @param resourceName - The name of the Resource in the URL: collection/uuid
   * @param createDocument - Create a full basic document set
   * @param formatted -Add formatting to the output
   * @return The encoded object, or null if nothing was written
   * @throws XMLEncodeException
   */
  public static String encode(Object objToEncode, String elementName,
      String resourceName, boolean createDocument, boolean formatted)
      throws XMLEncodeException {
    // Kept as a local so that entering and exiting report the same method name.
    String METHOD_NAME = "encode";
    // The level check avoids building the argument array and boxing the booleans when FINER
    // logging is off.
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {objToEncode,
          elementName, resourceName, createDocument, formatted});
    }

    StringWriter writer = new StringWriter();
    encode(writer, objToEncode, elementName, resourceName, createDocument,
        formatted);
    // An encoder that writes nothing yields null rather than an empty string.
    String result =
        (writer.getBuffer().length() < 1) ? null : writer.toString();

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }

    return result;
  }

  /**
   * @param os OutputStream to write to
   * @param objectToEncode The object to be Encoded
   * @throws XMLEncodeException
   */
  public static void encode(OutputStream os, Object objectToEncode)
      throws XMLEncodeException {
    encode(os, objectToEncode, FEED, null, false, (Boolean) GlobalContext
        .zget(CONFIG_ATOM_INDENT, Boolean.FALSE));
  }

  /**
   * @param os OutputStream to write to
   * @param objectToEncode The object to be Encoded
   * @param elementName The name of the outermost Atom element in the data
   * @throws XMLEncodeException
   */
  public static void encode(OutputStream os, Object objectToEncode, String elementName)
      throws XMLEncodeException {
    encode(os, objectToEncode, elementName, null, false, (Boolean) GlobalContext
        .zget(CONFIG_ATOM_INDENT, Boolean.FALSE));
  }

  /**
   * @param os OutputStream to write to
   * @param objToEncode The object to be encoded
   * @param elementName The name of the outermost Atom element in the data
   * @param resourceName - The name of the Resource in the URL: collection/uuid
   * @param createDocument - Create a full basic document set
   * @param formatted -Add formatting to the output
   * @throws XMLEncodeException
   */
  public static void encode(OutputStream os, Object objToEncode,
      String elementName, String resourceName, boolean createDocument,
      boolean formatted) throws XMLEncodeException {
    String METHOD_NAME = "encode";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {objToEncode,
          elementName, resourceName, createDocument, formatted});
    }

    // OutputStreamWriter without a charset uses the JVM default, so the bytes written depend on
    // that default.
    encode(new OutputStreamWriter(os),
        objToEncode,
        elementName,
        resourceName,
        createDocument,
        formatted);

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME);
    }
  }

  /**
   * @param writer Writer to write to
   * @param objectToEncode The object to be Encoded
   * @throws XMLEncodeException
   */
  public static void encode(Writer writer, Object objectToEncode)
      throws XMLEncodeException {
    encode(writer, objectToEncode, FEED, null, false, (Boolean) GlobalContext
        .zget(CONFIG_ATOM_INDENT, Boolean.FALSE));
  }

  /**
   * @param writer Writer to write to
   * @param objectToEncode The object to be Encoded
   * @param elementName The name of the outermost Atom element in the data
   * @throws XMLEncodeException
   */
  public static void encode(Writer writer, Object objectToEncode, String elementName)
      throws XMLEncodeException {
    encode(writer, objectToEncode, elementName, null, false, (Boolean) GlobalContext
        .zget(CONFIG_ATOM_INDENT, Boolean.FALSE));
  }

  /**
   * @param writer Writer to write to
   * @param objToEncode The object to be encoded
   * @param elementName The name of the outermost Atom element in the data
   * @param resourceName - The name of the Resource in the URL: collection/uuid
   * @param createDocument - Create a full basic document set
   * @param formatted -Add formatting to the output
   * @throws XMLEncodeException
   */
  public static void encode(Writer writer, Object objToEncode,
      String elementName, String resourceName, boolean createDocument,
      boolean formatted) throws XMLEncodeException {
    String METHOD_NAME = "encode";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {writer,
          objToEncode, elementName, resourceName, createDocument, formatted});
    }

    // The exact names entry, feed and content are tested first, then the element sets. Any other
    // name, including "source", "generator", "id" and "authors", falls through to the exception.
    if (ENTRY.equals(elementName)) {
      new EntryEncoder(writer, Boolean.TRUE, formatted, null, ENTRY, resourceName).write(objToEncode);
    } else if (FEED.equals(elementName)) {
      new FeedEncoder(writer, true, formatted, null, FEED, resourceName).write(objToEncode);
    } else if (CONTENT.equals(elementName)) {
      new ContentEncoder(writer, false, formatted, null, CONTENT, resourceName)
          .write(objToEncode);
    } else if (TEXT_ELEMENTS.contains(elementName)) {
      new TextEncoder(writer, true, formatted, null, elementName, resourceName)
          .write(objToEncode);
    } else if (PERSON_ELEMENTS.contains(elementName)) {
      new PersonEncoder(writer, true, formatted, null, elementName, resourceName)
          .write(objToEncode);
    } else if (DATE_ELEMENTS.contains(elementName)) {
      new DateEncoder(writer, true, formatted, null, elementName, resourceName)
          .write(objToEncode);
    } else if (IRI_ELEMENTS.contains(elementName)) {
      new IriEncoder(writer, true, formatted, null, elementName, resourceName)
          .write(objToEncode);
    } else {
      // No encoder has been constructed on this path, so nothing has been written to the writer
      // when it is thrown.
      throw new XMLEncodeException(NO_ENCODER_FOR_ELEMENT + elementName);
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME);
    }
  }

  /**
   * @param inputStream The InputStream containing the element
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(InputStream inputStream) throws XMLDecodeException {
    return decode(inputStream, FEED, null, null);
  }

  /**
   * @param inputStream The InputStream containing the element
   * @param elementName The name of the Atom element to decode
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(InputStream inputStream, String elementName)
      throws XMLDecodeException {
    return decode(inputStream, elementName, null, null);
  }

  /**
   * @param inputStream The InputStream containing the element
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(InputStream inputStream, String elementName,
      String resourceName) throws XMLDecodeException {
    return decode(inputStream, elementName, resourceName, null);
  }

  /**
   * @param inputStream The InputStream containing the element
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @param clazz The Class of the data structure to return
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(InputStream inputStream, String elementName,
      String resourceName, Class clazz) throws XMLDecodeException {
    String METHOD_NAME = "decode";
    if (logger.isLoggable(Level.FINER)) {
      logger
          .entering(CLASS_NAME, METHOD_NAME, new Object[] {inputStream,
              elementName, clazz});
    }
    // Every decode overload funnels into doDecode. This overload adds only logging.
    Object result = doDecode(inputStream, elementName, resourceName, clazz);
    if (logger.isLoggable(Level.FINER)) {
      logger
          .exiting(CLASS_NAME, METHOD_NAME, result);
    }
    return result;
  }

  /**
   * @param string The String containing the element
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(String string) throws XMLDecodeException {
    return decode(string, FEED, null, null);
  }

  /**
   * @param string The String containing the element
   * @param elementName The name of the Atom element to decode
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(String string, String elementName)
      throws XMLDecodeException {
    return decode(string, elementName, null, null);
  }

  /**
   * @param string The String containing the element
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(String string, String elementName,
      String resourceName) throws XMLDecodeException {
    return decode(string, elementName, resourceName, null);
  }

  /**
   * @param string The String containing the element
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @param clazz The Class of the data structure to return
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(String string, String elementName,
      String resourceName, Class clazz) throws XMLDecodeException {
    String METHOD_NAME = "decode";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {string,
          elementName, resourceName, clazz});
    }
    Object result = doDecode(string, elementName, resourceName, clazz);
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    return result;
  }

  /**
   * @param reader The Reader containing an element
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(Reader reader) throws XMLDecodeException {
    return decode(reader, FEED, null, null);
  }

  /**
   * @param reader The Reader containing an element
   * @param elementName The name of the Atom element to decode
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(Reader reader, String elementName)
      throws XMLDecodeException {
    return decode(reader, elementName, null, null);
  }

  /**
   * @param reader The Reader containing an element
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(Reader reader, String elementName,
      String resourceName) throws XMLDecodeException {
    return decode(reader, elementName, resourceName, null);
  }

  /**
   * @param reader The Reader containing an element
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @param clazz The Class of the data structure to return
   * @return The decoded element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(Reader reader, String elementName,
      String resourceName, Class clazz) throws XMLDecodeException {
    String METHOD_NAME = "decode";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {reader,
          elementName, resourceName, clazz});
    }
    Object result = doDecode(reader, elementName, resourceName, clazz);
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    return result;
  }

  /**
   * @param url The URL to read from
   * @return The resulting Atom element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(URL url) throws XMLDecodeException {
    return decode(url, FEED, null, null);
  }

  /**
   * @param url The URL to read from
   * @param elementName The name of the Atom element to decode
   * @return The resulting Atom element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(URL url, String elementName)
      throws XMLDecodeException {
    return decode(url, elementName, null, null);
  }

  /**
   * @param url The URL to read from
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @return The resulting Atom element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(URL url, String elementName, String resourceName)
      throws XMLDecodeException {
    return decode(url, elementName, resourceName, null);
  }

  /**
   * @param url The URL to read from
   * @param elementName The name of the Atom element to decode
   * @param resourceName - Name of resource at the end of the URL (e.g.
   *          collection/{resourceName})
   * @param clazz The Class of the data structure to return
   * @return The resulting Atom element, or null
   * @throws XMLDecodeException
   */
  public static Object decode(URL url, String elementName, String resourceName,
      Class clazz) throws XMLDecodeException {
    String METHOD_NAME = "decode";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {url, elementName,
          resourceName, clazz});
    }
    Object result = null;
    try {
      // Only IOException from opening the connection or its stream is wrapped, with the URL
      // appended to the message. XMLDecodeException from doDecode propagates unchanged.
      InputStream is = url.openConnection().getInputStream();
      try {
        result = doDecode(is, elementName, resourceName, clazz);
      } finally {
        is.close();
      }
    } catch (IOException e) {
      throw new XMLDecodeException(URL_CONNECT_ERROR + url.toString(), e);
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    return result;
  }

  /**
   * @param input A String, Reader or InputStream holding the Atom data
   * @param elementName The name of the outermost Atom element in the data
   * @param resourceName - The name of the Resource in the URL: collection/uuid
   * @param clazz The Class of the data structure to return...
   * @return The data structure of clazz type, or null
   */
  private static Object doDecode(Object input, String elementName,
      String resourceName, Class clazz) throws XMLDecodeException {
    // Dispatch mirrors encode, in the same order. When the caller omitted clazz, it is passed to
    // the decoder as null.
    if (ENTRY.equals(elementName)) {
      return new EntryDecoder(clazz, null, ENTRY, resourceName).toObject(input);
    } else if (FEED.equals(elementName)) {
      return new FeedDecoder(clazz, null, FEED, resourceName).toObject(input);
    } else if (CONTENT.equals(elementName)) {
      return new ContentDecoder(clazz, null, CONTENT, resourceName)
          .toObject(input);
    } else if (TEXT_ELEMENTS.contains(elementName)) {
      return new TextDecoder(clazz, null, elementName, resourceName)
          .toObject(input);
    } else if (PERSON_ELEMENTS.contains(elementName)) {
      return new PersonDecoder(clazz, null, elementName, resourceName)
          .toObject(input);
    } else if (DATE_ELEMENTS.contains(elementName)) {
      return new DateDecoder(clazz, null, elementName, resourceName)
          .toObject(input);
    } else if (IRI_ELEMENTS.contains(elementName)) {
      return new IriDecoder(clazz, null, elementName, resourceName)
          .toObject(input);
    } else {
      // A null elementName matches no branch, because equals(null) and HashSet.contains(null) are
      // both false. It ends here with "No decoder for element named: null".
      throw new XMLDecodeException(NO_DECODER_FOR_ELEMENT + elementName);
    }
  }
}
