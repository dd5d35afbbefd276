/*
 * Stores binary values as byte arrays while exposing them as Base64 text. extractFrom reads a
 * database blob into a byte array, and convertFrom encodes byte arrays as Base64 strings for
 * output. convertTo accepts raw bytes or a string and decodes Base64 where it can. The class also
 * resolves a shared MIME type map and a configured default max_length from the global context.
 */
package zero.resource.fields;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.util.Base64;
import zero.data.internal.DataRuntimeExceptionFactory;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.util.MapFactory;

/**
 * Field for reading blobs as byte arrays and converting them to Base64 strings
 */
public class Base64StringField extends Field {	
	private static final String CLASS_NAME = Base64StringField.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	private static final String mimeTypeConfig = "/config/defaults/resource/field/types/string/any/mimeTypes"; 
	@SuppressWarnings("unchecked")
	private static Map<String, String> mimeTypes = (Map<String, String>) GlobalContext.zget((String)GlobalContext.zget(mimeTypeConfig));
	

	private static final String COULD_NOT_EXTRACT_FIELD = "COULD_NOT_EXTRACT_FIELD";
	
  protected static final Map<String, Object> fieldDefaults = MapFactory.create(new Object[] {
          "max_length", GlobalContext.zget("/config/defaults/resource/field/types/string/any/max_length") });

	
	@SuppressWarnings("unchecked")
	public Base64StringField(Map<String, Object> kwargs) {
		super(kwargs);
		final String METHOD_NAME = "AttachmentField";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		// When the indirect lookup yields null, the value stored at the config path itself is used
		// as the map, and this sets the static shared by all instances.
		if (null == mimeTypes)
			mimeTypes = (Map<String, String>) GlobalContext.zget(mimeTypeConfig);

    // Caller arguments are layered over the configured defaults, so an explicit max_length wins.
    // Only mixin sees the merged map, because the superclass constructor received the caller's
    // arguments alone.
    Map<String, Object> fieldInstanceDefaults = new LinkedHashMap<>(fieldDefaults);
    fieldInstanceDefaults.putAll(kwargs);
    kwargs = fieldInstanceDefaults;
		mixin(kwargs);
		supportedTypes.add(byte[].class);
		postCreate();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	

	public static Map<String, String> getMimeTypes() {
		return mimeTypes;
	}

	
  /*
	 * (non-Javadoc)
	 * 
	 * @see zero.resource.fields.Field#convertFrom(java.lang.Object)
	 */
  @Override
  public Object convertFrom(Object value) {
    final String METHOD_NAME = "convertFrom";
    if (logger.isLoggable(Level.FINER))
      logger.entering(CLASS_NAME, METHOD_NAME, value);

    value = super.convertFrom(value);
    // Only byte arrays are encoded, and strings or other values from the superclass conversion
    // pass through unchanged.
    if (null != value && value instanceof byte[])
      value = Base64.encode((byte[]) value);

    try {
      return value;
    }
    finally {
      if (logger.isLoggable(Level.FINER))
        logger.exiting(CLASS_NAME, METHOD_NAME, value);
    }
  }
	

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.resource.fields.Field#convertTo(java.lang.Object)
	 */
	@Override
	public Object convertTo(Object value) {
		final String METHOD_NAME = "convertTo";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, value);
		try {
			value = super.convertTo(value);
			
			// Raw bytes are accepted as they are, without Base64 handling.
			if (value instanceof byte[])
				return value;
			
    	// Anything other than bytes or a String is rejected with a ValidationException, and that
    	// includes null.
    	if (!(value instanceof String)) {
    	  ValidationException v = new ValidationException();
        v.setMessage(name, "must be an streamable object");
        throw v;
    	}
            		
    	try {
    		// A string that is not valid Base64 makes decode throw IllegalArgumentException, and
    		// the string itself is then kept instead of bytes.
    		return Base64.decode((String)value);
    	} catch (IllegalArgumentException ie) {
    		// not Base64, keep the string as is
    	}
      return value;
		}
		finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, value);
		}
	}
	
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * zero.resource.fields.Field#extractFrom(java.sql.ResultSet)
	 */
	@Override
	public Object extractFrom(ResultSet resultSet) {
		final String METHOD_NAME = "extractFrom";
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, METHOD_NAME, resultSet);
		Object result = null;
		try {
			Blob blob = resultSet.getBlob(column_name);
			// A null blob is treated as an extraction failure rather than returned as null.
			if (null == blob)
				throw DataRuntimeExceptionFactory.create(Messages.___2(COULD_NOT_EXTRACT_FIELD, name));
			try (InputStream input = blob.getBinaryStream()) {
				result = inputStreamToByteArray(input);
			}
			finally {
				// The blob is freed in finally, after try-with-resources has closed its stream,
				// even when reading fails.
				blob.free();
			}
			return result;
		}
		catch (SQLException e) {
			throw DataRuntimeExceptionFactory.create(Messages.___2(COULD_NOT_EXTRACT_FIELD, name), e);
		}
		catch (IOException e1) {
			throw DataRuntimeExceptionFactory.create(Messages.___2(COULD_NOT_EXTRACT_FIELD, name), e1);
		}
		finally {
			if (logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
	}
	
	
	/**
	 * Reads the stream in 1024-byte chunks until read returns -1. A 2500-byte blob therefore takes
	 * at least three reads plus the one that signals the end. The caller's try-with-resources
	 * closes the input again after this method closes it.
	 */
	private byte[] inputStreamToByteArray(InputStream input) throws IOException { 
    ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
    byte[] buffer = new byte[1024]; 
    for (;;) { 
      int len = input.read(buffer); 
      if (len < 0) 
        break; 
      out.write(buffer, 0, len); 
    } 
    input.close(); 
    out.close(); 
    return out.toByteArray();
	}
}
