package zero.resource.fields;

import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

import zero.data.internal.DataRuntimeExceptionFactory;
import zero.resource.Member;
import zero.resource.backends.sql.Database;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.FieldDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Function;
import zero.resource.utils.Lists;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

/**
 * Generic Abstract Field
 *
 * All resource fields derive from this Field class.
 * A Field defines the Data Types that it supports and may override
 * #convertTo and #convertFrom
 */
public abstract class Field {
    private static final String CLASS_NAME = Field.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

    //************ Class Level Variables and Code ***************//
    /**
     * Static variable that is incremented every time a field is created so
     * the next created field will have a higher number. This helps track the order in
      * which a particular field was created
     */
    static Integer creation_counter = 0;

    /**
     * For reflection and property extraction purposes. All fields should be added
     * to this so output of these fields can be retrieved.
     * 
     * Note: All of these fields must be public
     */
    protected final static List<String> __fields__ = Arrays.asList(
            "type", "format", "label", "readonly", "max_length", "options", "required", "description", "default_value");
    // ************* End Class Level Variables and Code **************//

    // ********** Instance Variables ************* //
    /**
     * Field creation indexes start at 0 and increase.
     * For example the first field created will have a creation index of 0 & the second will have an index of
     * 1
     */
    protected Integer creation_index;

    /**
     * The properties of the #Field class that can be
     * set or get by the user are listed below. As much as possible this is a
     * bean and passing a #Map will immediately set those values.
     * However, certain fields expect certain values and if those values are missing
     * then exceptions will be thrown.
     */
    public String name; // The fields actual name
    public String label; // A humanized name of the field (can be automatically generated)
    public String description; // Some information about the field for the UI
    public Object default_value; // The default value for the field (use field internal value here)
    public String type; // The type of field
    public String format; // Some fields need formatting, for example date and datetime
    public Boolean readonly; // Indicates the field is never editable via the web UI (true) or is (false)
    public Integer max_length; // The length of the field when dealing with a limited space string
    public List<String> validator_list; // A list of field validations that must be performed for this field
    public List<Object> options; // Limited options for a given field to choose from (use field internal value here)
    public Boolean required; // If the field is required (true) else not (false)
    public String column_name;// The column name of the field in the database (defaults to the field name)

    public Boolean primary_key; // Flag that if this is a primary key
    // ********* End Instance Variables ********** //

    /**
     * List of the types supported by this field; child classes add
     * their own types to it. String is supported by default.
     */
    protected List<Class<?>> supportedTypes;

    protected static List<Class<?>> numberTypes =
        Arrays.asList(
                (Class<?>)Number.class, (Class<?>)byte.class, (Class<?>)double.class, (Class<?>)float.class,
                (Class<?>)int.class, (Class<?>)long.class, (Class<?>)short.class, (Class<?>)BigDecimal.class,
                (Class<?>)BigInteger.class, (Class<?>)Byte.class, (Class<?>)Double.class, (Class<?>)Float.class,
                (Class<?>)Integer.class, (Class<?>)Long.class, (Class<?>)Short.class
        );

    /**
     * Every key in kwargs must name a public field of the runtime class, or the constructor throws
     * a RuntimeException. "name" is the only key that must be present.
     */
    public Field(Map<String, Object> kwargs) {
        // Post-increment hands out the counter's value before raising it, so the first field gets
        // 0 and the next gets 1.
        this.creation_index = this.creation_counter++;
        // These defaults are set before mixin, so any value given in kwargs replaces them.
        this.name = null;
        this.label = null;
        this.description = null;
        this.default_value = null;
        this.type = "string";
        this.format = null;
        this.readonly = false;
        this.max_length = null;
        this.validator_list = null;
        this.options = null;
        this.required = false;
        this.column_name = null;
        this.primary_key = false;

        final String METHOD_NAME = "Field";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        // Each field gets its own list, so a subclass can add types without affecting other
        // instances.
        supportedTypes = new ArrayList<>(3);
        supportedTypes.add(String.class);

        mixin(kwargs);

        // The name can only be checked after mixin, since kwargs is its only source.
        if (!Truth.check(this.name)) {
            throw new FieldCreationException(Messages.__("FIELD_NAME_ERROR"));
        }
        else {
            if (!Truth.check(this.validator_list)) {
                this.validator_list = Collections.emptyList();
            }
            if (!Truth.check(this.options)) {
                this.options = Collections.emptyList();
            }
            // column_name falls back to name, so extractFrom and dbType use the field name as the
            // column unless one is given.
            if (!Truth.check(this.column_name)) {
                this.column_name = this.name;
            }
            if (!Truth.check(this.label)) {
                this.label = makeLabel(this.name);
            }
        }
    }

    public List<Class<?>> getSupportedTypes() {
        return this.supportedTypes;
    }

    /**
     * Called after a field has been created
     *
     * Just a convenience method for post Field creation processing
     */
    public void postCreate() {
        // Options are stored in the field's internal form. Subclasses call this at the end of
        // their constructors, after adding their supported types, because convertTo rejects an
        // option whose class is not yet listed.
        if (Truth.check(this.options)) {
            this.options = Lists.collect(this.options, new Function<Object, Object>() {
                @Override
                public Object apply(Object from) {
                    return convertTo(from);
                }
            });
        }
    }

    /**
     * Just a convenience method for generating a label from a fieldname
     * @param fieldName
     * @return
     */
    public String makeLabel(String fieldName) {
        StringBuilder string = new StringBuilder();
        boolean isFirst = true;

        // Each uppercase letter after the first becomes a space plus its lowercase form. Both
        // "firstName" and "first_name" give "First name", and "URLPath" gives "U r l path".
        for (Character bb : fieldName.toCharArray()) {
            if (!isFirst && Character.isUpperCase(bb)) {
                string.append(" ");
                string.append(Character.toLowerCase(bb));
            }
            else {
                string.append(bb);
            }
            isFirst = false;
        }
        // An empty fieldName throws StringIndexOutOfBoundsException at substring(0, 1).
        return (string.substring(0, 1).toUpperCase() + string.substring(1, string.length())).replace('_', ' ');
    }

    /**
     * Returns the value of this field's column extracted from a db result set.
     * If the field has a more complex calculation that
     * needs to be done then this should be overridden
     *
     * @param resultSet
     * @return
     */
    public Object extractFrom(ResultSet resultSet) {
        final String METHOD_NAME = "extractFrom";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, resultSet);
        }

        Object result = null;
        try {
            // The value is read by column_name, not by name. A SQLException is rethrown unchecked,
            // with the field name in its message.
            result = resultSet.getObject(this.column_name);
        }
        catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(
                    "Could not extract value from ResultSet for field " + this.name,
                    e);
        }
        finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, result);
            }
        }
        return result;
    }

    /**
     * Converts the value to an appropriate type good enough for database insertion.
     *
     * An empty or null value is replaced by the default value, if one is set.
     *
     * If the value's type is not supported then a #ValidationException is thrown.
     * Otherwise, the value is returned.
     *
     * @param value
     * @return
     */
    public Object convertTo(Object value) {
        final String METHOD_NAME = "convertTo";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, value);
        }

        // take care of default value
        if (
                (null == value || (value instanceof String && "".equals(value))) &&
                Truth.ensureNotNull(this.default_value)) {
            // Only null and the empty string are replaced, and only when the default passes
            // Truth.ensureNotNull. The default then goes through the same type check below.
            value = this.default_value;
        }

        if (null != value) {
            List<Class<?>> supportedTypes = this.getSupportedTypes();
            Class<?> valueClass = value.getClass();
            // Classes are compared exactly, so listing Number.class does not admit its subclasses;
            // each accepted concrete class must be in the list. A null value skips the check.
            if (!supportedTypes.contains(valueClass)) {
                ValidationException e = new ValidationException();
                e.setMessage(name, Messages.___2("FIELD_BAD_TYPE", valueClass, supportedTypes));
                throw e;
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, value);
        }
        return value;
    }

    /**
     * Converts a value from the database to what the end user should see
     *
     * The default implementation returns the value unchanged.
     *
     * In most use cases, {@code convertTo} and {@code convertFrom} should be inverse
     * operations of each other even if they aren't symmetric.
     *
     * @param value
     * @return
     */
    public Object convertFrom(Object value) {
        final String METHOD_NAME = "convertFrom";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, value);
        }


        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, value);
        }
        return value;
    }

    /**
     * This is run just before a field is saved to the database
     *
     *
     * @param member
     * @param isAdd
     * @return
     */
    public Object preSave(Member member, Boolean isAdd) {
        final String METHOD_NAME = "preSave";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{ member, isAdd });
        }

        // The value is read by the field name, not by column_name.
        Object result = member.propertyMissing(this.name);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    /**
     * Wrapper function for #validate that makes it easier to validate this
     * field as well as other things that may be necessary.
     *
     * In addition to #validate, this checks the required flag and the
     * configured options.
     *
     * @param field_name
     * @param all_data
     * @return
     */
    public List<String> validateAll(String field_name, Map<String, Object> all_data) {
        final String METHOD_NAME = "validateAll";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{ field_name, all_data });
        }

        // Get the value of the current field
        Object fieldValue = all_data.get(field_name);

        List<String> result = new ArrayList<>();
        // A required field that is null or the empty string yields only this message, and validate
        // and the options check are skipped. The value checked here is raw, since convertTo is not
        // applied.
        if (this.required &&
            (null == fieldValue || (fieldValue instanceof String && "".equals(fieldValue)))) {
            // then this has to be a required field
            result.add(Messages.__("FIELD_REQUIRED"));
        } else {
            /*
            ************* BEGIN VALIDATION SECTION *****************
             */
            try {
                validate(field_name, all_data);
            }
            catch (ValidationException e) {
                // validate must key its messages by this.name. An exception with no messages under
                // that key becomes FieldDoesNotExistException, whatever field_name was used to
                // read the data.
                List<String> messages = e.getMessages(this.name);
                if (null == messages) {
                    throw new FieldDoesNotExistException(
                            Messages.___2("FIELD_DOES_NOT_EXIST", this.name));
                }
                result.addAll(messages);
            }

            /*
            ************* BEGIN OPTIONS VALIDATION SECTION *********
             */
            if (Truth.check(this.options) && null != fieldValue) {
                // contains uses equals on the raw value, so both value and class must match the
                // converted option: Long 5 does not equal Integer 5.
                if (!this.options.contains(fieldValue)) {
                    result.add(Messages.___2("NOT_A_VALID_OPTION", fieldValue));
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    /**
     * Responsible for running any field specific validation
     *
     * This should throw a #ValidationException when a fault is found
     *
     * @param all_data
     * @throws ValidationException
     */
    public void validate(String field_name, Map<String, Object> all_data)
            throws ValidationException {
        return; // do nothing
    }

    /**
     * Returns the type of field how it is understood by a given database.
     *
     * This is derived from the internal type and the data types of the
     * configured database. The template for the internal type is filled in
     * with the field's properties, giving a column definition that can be
     * interpolated into a create table statement.
     *
     * @return
     */
    public String dbType() {
        final String METHOD_NAME = "dbType";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        // The lookup key is the fully qualified name of the runtime class, so every concrete
        // subclass needs its own entry in the database's data types.
        Map<String, String> data_types = Database.getDatabase().getDataTypes();
        String internal_type = getInternalType();
        String result = null;

        Map<String, Object> fieldAsMap = this.toMap();
        // column_name is not in __fields__, so it is added here for the template. Properties that
        // toMap left out are absent from the binding, and a template that refers to one fails when
        // it is rendered.
        fieldAsMap.put("column_name", this.column_name);

        if (data_types.keySet().contains(internal_type)) {
            String text = data_types.get(internal_type);
            try {
                // The text is a Groovy template with the map bound by property name. For example,
                // varchar(${max_length}) with max_length 40 in the map renders varchar(40).
                Template template = (new SimpleTemplateEngine()).createTemplate(text);

                Writable soonToBeString = template.make(fieldAsMap);
                result = soonToBeString.toString();
            }
            catch (org.codehaus.groovy.control.CompilationFailedException e) {
                throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", this.name, this.type, fieldAsMap), e);
            }
            catch (FileNotFoundException e) {
                throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", this.name, this.type, fieldAsMap), e);
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", this.name, this.type, fieldAsMap), e);
            }
            catch (IOException e) {
                throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", this.name, this.type, fieldAsMap), e);
            }
            finally {
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASS_NAME, METHOD_NAME, result);
                }
            }
        }
        else {
            throw new RuntimeException(Messages.___2("DB_TYPE_CONVERSION", this.name, this.type, fieldAsMap));
        }
        return result;
    }

    /**
     * Returns the internal type of this field for inserting into the database
     * This is the class name of the field
     * @return
     */
    public String getInternalType() {
        final String METHOD_NAME = "getInternalType";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        // This is the runtime class, so a subclass of IntegerField reports its own name rather
        // than zero.resource.fields.IntegerField.
        String result = getClass().getName();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    /**
     * Returns the fields properties as a Map
     * @return
     */
    public Map<String, Object> toMap() {
        final String METHOD_NAME = "toMap";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Map<String, Object> map = new LinkedHashMap<>();
        // p holds the property being read, so the error message can name it.
        String p = null;
        try {
            // getField finds only public fields, so every name in __fields__ must be public. name
            // and column_name are not listed and never appear here. LinkedHashMap keeps the list's
            // order, and values failing Truth.check are left out.
            for (String property : this.__fields__) {
                p = property;
                Object value = this.getClass().getField(property).get(this);
                if (Truth.check(value)) {
                    map.put(property, value);
                }
            }
        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", p));
        }
        catch (SecurityException e) {
            throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", p));
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", p));
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", p));
        }
        finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, map);
            }
        }
        return map;
    }

    /**
     * Sets the public fields of this class to be that specified in the
     * Map. This will overwrite any properties that currently are set.
     * A value of null can effectively be used to reset the given
     * value.
     *
     * @param kwargs
     */
    protected void mixin(Map<String, Object> kwargs) {
        final String METHOD_NAME = "mixin";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        // Entries are applied in the map's iteration order, and a null value resets the field. An
        // unknown key throws, which leaves earlier entries set and later ones unapplied.
        for (Map.Entry<String, Object> entry : kwargs.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            try {
                Class<? extends Field> fieldClass = this.getClass();
                java.lang.reflect.Field field = fieldClass.getField(fieldName);
                // Reflection will not narrow a Long into an Integer field such as max_length, so
                // every Long is narrowed first. This includes values bound for Object fields like
                // default_value. Values outside int range wrap: 3000000000L becomes -1294967296.
                if (value instanceof Long) {
                    value = ((Long)value).intValue();
                }
                field.set(this, value);
            }
            catch (IllegalArgumentException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", fieldName, value), e);
            }
            catch (SecurityException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", fieldName, value), e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", fieldName, value), e);
            }
            catch (NoSuchFieldException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", fieldName, value), e);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * Like mixin but sets only those fields that are unset
     * @param kwargs
     */
    protected void mixinUnset(Map<String, Object> kwargs) {
        final String METHOD_NAME = "mixin";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        for (Map.Entry<String, Object> entry : kwargs.entrySet()) {
            String field_name = entry.getKey();
            java.lang.reflect.Field field;
            Object value;
            try {
                field = this.getClass().getField(field_name);
                value = field.get(this);
            }
            catch (IllegalArgumentException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
            }
            catch (SecurityException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
            }
            catch (NoSuchFieldException e) {
                throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", field_name), e);
            }

            // Only fields whose current value fails Truth.check are written. Unlike mixin, a Long
            // is not narrowed here, so a Long for an Integer field throws.
            if (!Truth.check(value)) {
                try {
                    field.set(this, entry.getValue());
                }
                catch (IllegalArgumentException e) {
                    throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", field_name, value), e);
                }
                catch (IllegalAccessException e) {
                    throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", field_name, value), e);
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }
}
