package zero.xoxo;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.xml.codec.Serializer;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xoxo.internal.XoxoDecoder;
import zero.xoxo.internal.XoxoEncoder;

/**
 * 
 * <xxl> <head><title>zero.xoxo.Xoxo</title></head> <body> <p>The
 *        <code>zero.xoxo.Xoxo</code> class demonstrates how XML can be used to
 *        encode objects which comply with the specified structure.</p> <h1>Xoxo
 *        Structure Notes</h1> <p> <strong>Note:</strong> Objects are encoded to
 *        XHTML using the following conventions: </p> <ol>
 *        <li><code>Maps</code> are represented by <code>&lt;dl&gt;</code>
 *        elements with the following Architecture:
 *        <code>&lt;&sol;dl dt&gt;&lt;/dt dd&gt;&lt;/dd&gt;&lt;&sol;dl&gt;</code>
 *        </li> <li><code>Collections</code>  are represented by <code>&lt;ul&gt;</code> elements with the following Architecture: 
 *        <code>&lt;&sol;ul li&gt;&lt;/li&gt;&lt;&sol;ul&gt;</code> each item element's content is determined by that items concrete
 *          class. </li> <li><code>Text</code> is encoded inline without any
 *        markup/decoration</li> </ol> </body> </xxl>
 * 
 */
public class Xoxo
{

    /**
     * The canonical class name serves as the logger name and as the source class in every entering
     * and exiting record below.
     */
    private static final String CLASS_NAME = Xoxo.class.getCanonicalName();
    /**
     * Messages resolve through the "zero.kernel.messages" bundle; if that bundle cannot be found,
     * Logger.getLogger throws and this class fails to initialise.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
	    "zero.kernel.messages");

    // ############################### ENCODE \\ BEGIN ###################################
    /**
     * Encodes The Specified Object using the default form of XML Encoding.
     * 
     * @param objectToEncode
     *            <code>Object</code>
     * @return <code>String</code> containing XML
     */
    public static String encode(Object objectToEncode) throws XMLEncodeException
    {

	// A null element name leaves the choice of wrapper element to the encoder.
	return encode(objectToEncode, null);

    }

    /**
     * Encodes The Specified Object using the default form of XML Encoding.
     * 
     * @param objToEncode
     *            <code>Object</code>
     * @return <code>String</code> containing XML
     */
    public static String encode(Object objToEncode, String elementName)
	    throws XMLEncodeException
    {
	final String METHOD_NAME = "encode";
	// The level check avoids building the argument array when FINER tracing is off.
	if (logger.isLoggable(Level.FINER))
	    logger.entering(CLASS_NAME, METHOD_NAME, new Object[]
	{
		objToEncode, elementName
	});

	// Encode The Object
	StringWriter writer = new StringWriter();
	// All encoder output collects in the in-memory StringWriter before anything is returned.
	encode(writer, objToEncode, elementName);
	// If the encoder wrote nothing, this returns null rather than an empty string, so callers must
	// check for null.
	String result = writer.getBuffer().length() < 1 ? null : writer.toString();

	if (logger.isLoggable(Level.FINER))
	    logger.exiting(CLASS_NAME, METHOD_NAME, result);

	// Return
	return result;

    }

    /**
     * Encodes the specified <code>Object</code> using the default form of XML
     * Encoding.
     * 
     * @param os
     *            <code>OutputStream</code>
     * @param objectToEncode
     *            <code>Object</code>
     */
    public static void encode(OutputStream os, Object objectToEncode)
	    throws XMLEncodeException
    {

	// A null element name leaves the choice of wrapper element to the encoder.
	encode(os, objectToEncode, null);

    }

    /**
     * Encodes the specified <code>Object</code> using the default form of XML
     * Encoding.
     * 
     * @param os
     *            <code>OutputStream</code>
     * @param objectToEncode
     *            <code>Object</code>
     */
    public static void encode(OutputStream os, Object objectToEncode,
	    String elementName) throws XMLEncodeException
    {
	final String METHOD_NAME = "encode";
	if (logger.isLoggable(Level.FINER))
	    logger.entering(CLASS_NAME, METHOD_NAME, new Object[]
	{
		os, objectToEncode, elementName
	});

	// Encode The Object
	encode(new OutputStreamWriter(os), objectToEncode, elementName);

	// The OutputStreamWriter built above is given no charset, so characters are written in the
	// platform default charset.
	if (logger.isLoggable(Level.FINER))
	    logger.exiting(CLASS_NAME, METHOD_NAME);

    }

    /**
     * Encodes the specified <code>Object</code> using the default form of XML
     * Encoding.
     * 
     * @param writer
     *            <code>Writer</code>
     * @param objectToEncode
     *            <code>Object</code>
     */
    public static void encode(Writer writer, Object objectToEncode)
	    throws XMLEncodeException
    {

	// A null element name leaves the choice of wrapper element to the encoder.
	encode(writer, objectToEncode, null);

    }

    /**
     * Encodes the specified <code>Object</code> using the default form of XML
     * Encoding.
     * 
     * @param writer
     *            <code>Writer</code>
     * @param objectToEncode
     *            <code>Object</code>
     */
    public static void encode(Writer writer, Object objectToEncode,
	    String elementName) throws XMLEncodeException
    {
	final String METHOD_NAME = "encode";
	if (logger.isLoggable(Level.FINER))
	    logger.entering(CLASS_NAME, METHOD_NAME, new Object[]
	{
		writer, objectToEncode, elementName
	});

	// Encode Object
	XoxoEncoder encoder = new XoxoEncoder(writer);
	// A new encoder is built on every call, so no encoder state carries over between calls.
	encoder.encode(objectToEncode, elementName);

	if (logger.isLoggable(Level.FINER))
	    logger.exiting(CLASS_NAME, METHOD_NAME);

    }

    /**
     * Encodes the specified <code>Object</code> using the specified Serializer.
     * 
     * @param serializer
     *            <code>Serializer</code>
     * @param objectToEncode
     *            <code>Object</code>
     */
    public static void encode(Serializer serializer, Object objectToEncode)
	    throws XMLEncodeException
    {

	// A null element name leaves the choice of wrapper element to the encoder.
	encode(serializer, objectToEncode, null);

    }

    /**
     * Encodes the specified <code>Object</code> using the specified Serializer,
     * with the enclosing Element-Name {@literal elementName}value.
     * 
     * @param serializer
     *            <code>Serializer</code>
     * @param objectToEncode
     *            <code>Object</code>
     * @param elementName
     *            <code>String</code>
     */
    public static void encode(Serializer serializer, Object objectToEncode,
	    String elementName) throws XMLEncodeException
    {
	final String METHOD_NAME = "encode";
	if (logger.isLoggable(Level.FINER))
	    logger.entering(CLASS_NAME, METHOD_NAME, new Object[]
	{
		serializer, objectToEncode, elementName
	});

	// Encode Object
	XoxoEncoder encoder = new XoxoEncoder(serializer);
	// The caller's serializer receives the output; this method only wraps it in a new encoder for
	// this one call.
	encoder.encode(objectToEncode, elementName);

	if (logger.isLoggable(Level.FINER))
	    logger.exiting(CLASS_NAME, METHOD_NAME);

    }

    // ############################### ENCODE \\ END ###################################

    // ############################### DECODE \\ BEGIN ##################################
    /**
     * Decodes the specified Xoxo Object Model.
     * 
     * @param inputStream
     *            <code>InputStream</code>
     * @return <code>Object</code>
     */
    public static Object decode(InputStream inputStream)
	    throws XMLDecodeException
    {

	// Passing null for both the element name and the class leaves element selection and target
	// type to the decoder.
	return decode(inputStream, null, null);

    }

    /**
     * Decodes the specified Xoxo Object Model.
     * 
     * @param inputStream
     *            <code>InputStream</code>
     * @param elementName
     *            <code>String</code>
     * @return <code>Object</code>
     */
    public static Object decode(InputStream inputStream, String elementName)
	    throws XMLDecodeException
    {

	// A null class leaves the result type to the decoder.
	return decode(inputStream, elementName, null);

    }

    /**
     * Decodes the specified Xoxo Element representing an Xoxo Object Model.
     * {@code
     * @param inputStream
     * @param elementName
     * @param clazz
     * }
     * @return {@code Object}
     * @throws XMLDecodeException
     */
    public static Object decode(final InputStream inputStream,
	    final String elementName, final Class clazz) throws XMLDecodeException
    {
	final String METHOD_NAME = "decode";
	if (logger.isLoggable(Level.FINER))
	    logger.entering(CLASS_NAME, METHOD_NAME, new Object[]
	{
		inputStream, elementName, clazz
	});

	// The constructor declares XMLDecodeException, so a failure can surface here, before decode
	// runs.
	XoxoDecoder decoder = new XoxoDecoder(inputStream);
	// The result may be null when the named element or its list item is absent; a failed conversion
	// throws.
	Object result = decoder.decode(elementName, clazz);

	if (logger.isLoggable(Level.FINER))
	    logger.exiting(CLASS_NAME, METHOD_NAME, result);

	return result;

    }

    /**
     * Decodes the specified Xoxo Object Model.
     * 
     * @param string
     *            <code>String</code>
     * @return <code>Object</code>
     */
    public static Object decode(String string) throws XMLDecodeException
    {

	// Passing null for both the element name and the class leaves element selection and target
	// type to the decoder.
	return decode(string, null, null);

    }

    /**
     * Decodes the specified Xoxo Object Model.
     * 
     * @param string
     *            <code>String</code>
     * @param elementName
     *            <code>String</code>
     * @return <code>Object</code>
     */
    public static Object decode(String string, String elementName)
	    throws XMLDecodeException
    {

	// A null class leaves the result type to the decoder.
	return decode(string, elementName, null);

    }

    /**
     * Decodes the specified Xoxo Object Model.
     * 
     * @param string
     *            <code>String</code>
     * @param elementName
     *            <code>String</code>
     * @param clazz
     *            <code>Class</code>
     * @return <code>Object</code>
     */
    public static Object decode(final String string, final String elementName,
	    final Class clazz) throws XMLDecodeException
    {
	final String METHOD_NAME = "decode";
	if (logger.isLoggable(Level.FINER))
	    logger.entering(CLASS_NAME, METHOD_NAME, new Object[]
	{
		string, elementName, clazz
	});

	// The constructor declares XMLDecodeException, so a failure can surface here, before decode
	// runs.
	XoxoDecoder decoder = new XoxoDecoder(string);
	// The result may be null when the named element or its list item is absent; a failed conversion
	// throws.
	Object result = decoder.decode(elementName, clazz);

	if (logger.isLoggable(Level.FINER))
	    logger.exiting(CLASS_NAME, METHOD_NAME, result);

	return result;

    }

    // ############################### DECODE \\ END ################################
}
