package zero.resource;

import groovy.lang.MissingPropertyException;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.ValidationException;
import zero.resource.fields.Field;
import zero.resource.format.Json;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/**		An instance of a {@link Type}.
 * 
 * */
public class Member implements Cloneable
{
	private static final String CLASS_NAME = Member.class.getCanonicalName();
	
	/**	For logging messages */
	private static final Logger logger = Logger.getLogger( CLASS_NAME, "zero.resource.messages");


	
	
	/**	The type of this object */
	private final Type type;
	/**	The values that are currently set for this object */
	private final Map<String, Object> values;
	/**	A flag indicating that this object has been validated */
	private boolean isValidated;
	/**	Any validation errors that occured when last validated */
	private Map<String, List<String>> errors;
	
	
	
	
	/**	Create a new instance.
	 * @param type_name The name of the type to instantiate.
	 * @param kwargs The property names and values to initialize the new input with.
	 * */
	public Member( String type_name, Map<String, Object> kwargs)
	{
		this( type_name, kwargs, false);
		final String METHOD_NAME = "Member";
		
		if( logger.isLoggable( Level.FINER))
		{
			logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{ type_name, kwargs});
			logger.exiting( CLASS_NAME, METHOD_NAME, this);
		}
	}
	
	
	/**	Create a new instance.
	 * @param type_name The name of the type to instantiate.
	 * @param kwargs The property names and values to initialize the new input with.
	 * @param clean_data Whether the data being provided is "dirty", meaning that we need to convert
	 * it to the expected format for each {@link Field}.
	 * */
	public Member( String type_name, Map<String, Object> kwargs, boolean clean_data)
	{
		this( TypeCollection.retrieve( type_name), kwargs, clean_data);
		final String METHOD_NAME = "Member";
		
		if( logger.isLoggable( Level.FINER))
		{
			logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{ type_name, kwargs, clean_data});
			logger.exiting( CLASS_NAME, METHOD_NAME, this);
		}
	}
	
	
	/**	Create a new instance.
	 * @param type The type to instantiate
	 * @param kwargs The property names and values to initialize the new input with.
	 * */
	public Member( Type type, Map<String, Object> kwargs)
	{
		this( type, kwargs, false);
		final String METHOD_NAME = "Member";
		
		if( logger.isLoggable( Level.FINER))
		{
			logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{ type, kwargs});
			logger.exiting( CLASS_NAME, METHOD_NAME, this);
		}
	}
	
	
	/**	Create a new instance.
	 * @param type The type to instantiate
	 * @param kwargs The property names and values to initialize the new input with.
	 * @param clean_data Whether the data being provided is "dirty", meaning that we need to convert
	 * it to the expected format for each {@link Field}.
	 * */
	public Member( Type type, Map<String, Object> kwargs, boolean clean_data)
	{
		final String METHOD_NAME = "Member";
		
		if( logger.isLoggable( Level.FINER))
		{
			logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{ type, kwargs, clean_data});
		}
		
		// Both maps are LinkedHashMap so that values and errors keep insertion order.
		this.values = new LinkedHashMap<String, Object>();
		this.isValidated = false;
		this.errors = new LinkedHashMap<String, List<String>>();
		
		// Set property values.
		this.type = type;
		// The type must be assigned before this call, because setProperties looks up each key on
		// it.
		setProperties( kwargs, clean_data);
		
		if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, this);
	} // end Member( Type, Map, boolean)

	
	
	public void setProperties( Map<String, Object> kwargs, boolean clean_data)
	{
		final String METHOD_NAME = "setProperties";
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME
				, new Object[]{kwargs, clean_data});
		
		
		// Initialize fields with their supplied values.
		for( Entry<String, Object> kwarg : kwargs.entrySet())
		{
			String key = kwarg.getKey();
			Object value = kwarg.getValue();
			
			// See if we can get the field before going and setting values. If we cannot, then we
			// need to bail out immediately.
			Field field = this.type.getField( key);
			
			// An unknown key stops the loop, but keys handled before it stay set on this member.
			if( !Truth.ensureNotNull( field)) throw new DataParseException(
					Messages.___2( "MEMBER_INTIALIZATION_ERROR", this.type.getTypeName(), key));
			
			// With clean_data true, each value goes through the field's convertTo first. Otherwise
			// it is stored as given. A null kwargs map throws NullPointerException in the loop
			// above.
			propertyMissing( field.name, clean_data ? field.convertTo( value) : value);
			
		} // end for each kwarg
		
		if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME);
	} // end setProperties( Map, boolean)
	
	
	
	/**
	 * Same as propertyMissing(name), so it can return a stored value, render a calculated field,
	 * or throw.
	 */
	public Object getProperty( String name)
	{
		final String METHOD_NAME = "getProperty";
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME, name);
		
		Object result = propertyMissing( name);
		
		if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result);
		return result;
	} // end getProperty( String)
	

	
	
	/**
	 * Names declared as schema fields return their stored value, or null if none was set. Names
	 * listed only as calculated fields are rendered as a Groovy template on every read, with this
	 * object bound as "member". Any other name throws MissingPropertyException.
	 */
	public Object propertyMissing( String name)
	{
		final String METHOD_NAME = "propertyMissing";
		Object result = null;

		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME, name);

		// Does this property exist on this object?
		Field field = this.type.getField( name);

		if( Truth.ensureNotNull( field)) return this.values.get( name);
		else if( Truth.ensureNotNull( this.type.getCalculatedFields().get( name)))
		{
			// This member is not defined as a field in the schema, but is part of the type, so check against
			// calculated fields.
			String text = this.type.getCalculatedFields().get( name);
			
			if( Truth.ensureNotNull( text))
			{
				try
				{
					// Create an engine to process the pattern text.
					SimpleTemplateEngine template = new SimpleTemplateEngine();
					// Compile the template from the pattern text.
					Template actualTemplate = template.createTemplate( text);
					// The template reaches this object only through the binding name "member", so
					// template text must refer to member, not to bare field names.
					Map<String, Object> classAsMap = MapFactory.create( "member", this);
					Writable output = actualTemplate.make( classAsMap);
					// Render the template output.
					result = output.toString();
					return result;
				}
				catch( CompilationFailedException e)
				{
					throw new MissingPropertyException( name, getClass(), new RuntimeException(
							Messages.___2( "CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text)
							, e));
					
				} // end try/catch around parsing the calculated field
				catch( FileNotFoundException e)
				{
					throw new MissingPropertyException( name, getClass(), new RuntimeException(
							Messages.___2( "CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text)
							, e));
					
				} // end try/catch around parsing the calculated field
				catch( ClassNotFoundException e)
				{
					throw new MissingPropertyException( name, getClass(), new RuntimeException(
						Messages.___2( "CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text)
						, e));
				
				} // end try/catch around parsing the calculated field
				catch( IOException e)
				{
					throw new MissingPropertyException( name, getClass(), new RuntimeException(
						Messages.___2( "CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text)
						, e));
				
				} // end try/catch around parsing the calculated field
				catch( Exception e)
				{	
					// Every failure while compiling or rendering is rethrown as
					// MissingPropertyException, with the message and the original exception kept
					// as its cause.
					throw new MissingPropertyException( name, getClass(), new RuntimeException(
							Messages.___2( "CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text)
							, e));
					
				} // end try/catch around parsing the calculated field
				finally
				{
					if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result);
				}
				
				
				
			} // end if we found the associated text for the calculated field.
			else { throw new MissingPropertyException( name, getClass()); }


		} // end if we are looking for a calculated field.
		else { throw new MissingPropertyException( name, getClass()); }
		
	} // end propertyMissing( String)
	
	
	
	/**
	 * Same as propertyMissing(name, value). Only schema fields can be set, and calculated fields
	 * cannot.
	 */
	public void setProperty( String name, Object value){ propertyMissing( name, value); }
	
	
	
	public void propertyMissing( String name, Object value)
	{
		final String METHOD_NAME = "propertyMissing";
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{ name, value});
		
		// Does this property exist on this object?
		Field field = this.type.getField( name);
		
		if( Truth.ensureNotNull( field))
		{
			// Any write clears isValidated so the next validate() checks again. Unknown names
			// throw MissingPropertyException and store nothing.
			this.values.put( name, value);
			// Any time we change a field, we need to reset the validated flag.
			this.isValidated = false;
			
			if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME);
		}
		else { throw new MissingPropertyException( name, getClass()); }
		
	} // end propertyMissing( String, Object)
	
	
	

	public Type getType()
	{
		final String METHOD_NAME = "getType";
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
		
		try { return this.type; }
		
		finally{ if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, this.type); }
	} // end getType()
	
	
	
	public Map<String, Object> getValues()
	{
		final String METHOD_NAME = "getValues";
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
		
		// This hands out the internal map itself. Writing to it directly skips the field check and
		// leaves isValidated unchanged.
		try { return this.values; }
		
		finally{ if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, this.values); }
	} // end getValues()
	
	
	
	// UTILITY METHOD
	
	
	public Map<String, List<String>> validate()
	{		
		final String METHOD_NAME = "validate";
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
		
		if( !this.isValidated)
		{
			// Errors of an earlier run are dropped, so a fixed value no longer fails.
			this.errors.clear();
			// Fields that fail conversion are skipped by the rule checks below, so validateAll
			// never sees a value in the wrong format.
			Map<String, Integer> invalid_java = new LinkedHashMap<String, Integer>();
			
			// Check the format of each field on this input.
			for( String fieldName : this.type.getFields().keySet())
			{
				try
				{
					Object value = propertyMissing( fieldName);
					value = this.type.getField( fieldName).convertTo( value);
					// Writing the converted value back clears isValidated, which is why the flag
					// is only set after both loops finish.
					propertyMissing( fieldName, value);
				}
				catch( ValidationException e){ this.errors.put( fieldName, e.getMessages( fieldName)); invalid_java.put( fieldName, 1); }
			} // end for each field defined as part of the schema.
			
			
			// Check validity of each field on this input.
			for( String fieldName : this.type.getFields().keySet())
				if( !invalid_java.containsKey( fieldName))
				{
					Field field = this.type.getField( fieldName);
					// The whole values map is passed so that a field's rules can look at other
					// fields.
					List<String> fieldErrors = field.validateAll( field.name, this.values);
					if( Truth.check( fieldErrors)) this.errors.put( fieldName, fieldErrors);
					
				} // end if
			
			this.isValidated = true;

		} // end if we have not yet validated this object

		
		// This returns the live errors map. While nothing has changed since the last run, later
		// calls return it without checking again.
		try { return this.errors; }
		finally { if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, this.errors); }
		
	} // end validate()
	
	
	
	/**	Convert this object to a string.
	 * */
	@Override
	public String toString()
	{
		final String METHOD_NAME = "toString";
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
		
		StringBuilder buffer = new StringBuilder();
		buffer.append( this.type.getTypeName());
		buffer.append( ": ");
		buffer.append( "[");
		
		Map<String, Field> fields = type.getFields();
		
		for( Entry<String, Field> fieldEntry : fields.entrySet())
		{
			String fieldName = fieldEntry.getKey();
			Field field = fieldEntry.getValue();
			String format = field.format;
			buffer.append( fieldName); buffer.append( "={"); buffer.append( field.type);
			if( format != null){ buffer.append( ":"); buffer.append( format); }
			buffer.append( ", "); buffer.append( toString( this.values.get( fieldName)));
			buffer.append( "}, ");
		}
		// Remove the trailing comma.
		if( !fields.isEmpty()){ buffer.deleteCharAt( buffer.length() -1); buffer.deleteCharAt( buffer.length() -1);}
		
		buffer.append( "]");
		
		String result = buffer.toString();

		try { return result; }
		finally { if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result); }

	} // end toString()

	
	

	public String toString( Object value)
	{
		final String METHOD_NAME = "toString";
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME, value);
		
		if( !Truth.ensureNotNull( value)) return "null";
		// Strings are quoted so that the text "null" can be told apart from a null value.
		if( value instanceof String) return String.format( "\"%s\"", value);
		String result = value.toString();

		if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result);
		return result;
	}
	
	
	
	/**	Copy the data from the other member into this one
	 * */
	public void copy( Member other)
	{
		final String METHOD_NAME = "copy";
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME, other);
		
		
		// Only this member's own fields are read from other. If other's type lacks one of them,
		// MissingPropertyException is thrown. Values are assigned by reference, not copied.
		for( String field_name : this.type.getFields().keySet())
			propertyMissing( field_name, other.propertyMissing( field_name));
		
		if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME);
		
	} // end copy( Member)

	
	
	@Override
	public Member clone()
	{
		final String METHOD_NAME = "clone";
		Member result = null;
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
		
		
		// Only the map is new. The value objects are shared with this member. The clone goes
		// through the constructor without conversion, so it starts unvalidated and with no errors.
		result = new Member( this.type, new LinkedHashMap<String, Object>(values));
		
		
		try { return result; }
		finally { if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result); }
	} // end clone()
	
	
	
	/**	Returns this member unchanged.
	 * */
	public Member tagData()
	{
		final String METHOD_NAME = "tagData";
		Member result = this;
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
	
		
		
		try { return result; }
		finally { if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result); }
	} // end tagData()
	
	
	
	/**	Convert to JSON
	 * */
	public Map<String, Object> toJson()
	{
		final String METHOD_NAME = "toJson";
		Map<String, Object> result = null;
		
		if( logger.isLoggable( Level.FINER)) logger.entering( CLASS_NAME, METHOD_NAME);
		
		
		result = Json.memberToJsonObject( this);
		
		
		try { return result; }
		finally { if( logger.isLoggable( Level.FINER)) logger.exiting( CLASS_NAME, METHOD_NAME, result); }
	} // end toJson()
	
	
	
}
