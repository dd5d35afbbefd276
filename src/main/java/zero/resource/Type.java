package zero.resource;

import groovy.lang.MissingPropertyException;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.resource.conditions.Condition;
import zero.resource.conditions.ConditionOperator;
import zero.resource.conditions.SqlProvider;
import zero.resource.fields.AutoField;
import zero.resource.fields.DateTimeField;
import zero.resource.fields.Field;
import zero.resource.format.Json;
import zero.resource.utils.JsonToType;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/**
 * A {@link Type} represents the metadata about a resource construct.
 */
public class Type implements Iterable<Member>, Cloneable {
    /* Begin Constants definition */
    private static final String ID = "id";
    /**
     * Closes the string built by toString.
     */
    private static final String RIGHT = ")";
    /**
     * Closes each field entry in toString. The trailing space, together with the leading space of
     * LEFT_PARA, puts two spaces between entries.
     */
    private static final String RIGHT_PARA = ") ";
    private static final String LEFT_PARA = " (";
    private static final String AT = "@";
    /**
     * Key in each collection's config map that holds the member filters: either a Map of keyword
     * arguments or a Condition or ConditionOperator.
     */
    private static final String MEMBER_FILTERS = "member_filters";
    /**
     * Key in each collection's config map that holds the ordering list.
     */
    private static final String ORDER_BY = "orderBy";

    /**
     * Key of the auto-update option of the timestamp field.
     */
    private static final String AUTO_UPDATE = "auto_update";

    /**
     * Name of the auto-updated timestamp field.
     */
    private static final String UPDATED = "updated";

    /**
     * Name of this class.
     */
    private static final String CLASS_NAME = Type.class.getCanonicalName();
    /* End Constants definition */

    /* Begin instance variable definition */

    /**
     * Logger for this object.
     */
    private static final Logger logger =
        Logger.getLogger(
            CLASS_NAME,
            "zero.resource.messages");

    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    private static List<String> meta_fields =
        Arrays.asList(
            new String[] {
                ID,
                UPDATED
            }
        );

    /**
     * Dictionary of fields for this construct.
     */
    private Map<String, Field> fields =
        new LinkedHashMap<String, Field>();

    /**
     * Name of this construct type.
     */
    private String typeName = null;

    /**
     * Dictionary of calculated fields.
     */
    private Map<String, String> calculatedFields =
        new LinkedHashMap<String, String>();

    /**
     * Dictionary of calculated type fields.
     */
    private Map<String, String> calculatedTypeFields =
        new LinkedHashMap<String, String>();

    /**
     * Dictionary of collections defined with this construct.
     */
    private Map<String, Map<String, ?>> collections =
        new LinkedHashMap<String, Map<String, ?>>();

    /**
    * List of ordering clauses for the construct.
    */
    private List<String> orderBy = Collections.emptyList();

    /**
     * Name of the database table that maps to this construct.
     */
    private String dbTable = null;
    /* End instance variable definition */

    public static List<String> getMetaFields() {
        // Returns the shared static list itself, so a set on it changes the meta fields seen by
        // every caller.
        return meta_fields;
    }

    /**
     * Adds the meta fields (id and updated) to the fields of this
     * {@link Type}.
    */
    public void finalizeType() {
        final String METHOD_NAME = "finalizeType";

        // The guard skips the entering call when FINER is off. In the methods that pass several
        // arguments, it also avoids building the argument array.
        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        // Make sure meta fields are present and configured
        // properly:
        Map<String, Object> auto_args =
            MapFactory.create(
                "name", ID,
                "primary_key", true
            );
        // An existing "id" entry is replaced but keeps its place in the LinkedHashMap. A new one
        // is appended after the declared fields. getIdField returns the first field in insertion
        // order whose primary_key is set, so a declared field marked primary_key that comes before
        // "id" wins over it.
        fields.put(ID, new AutoField(auto_args));

        Map<String, Object> updated_args =
            MapFactory.create(
                "name", UPDATED,
                AUTO_UPDATE, true
            );
        // The "updated" field is always rebuilt with auto_update set, replacing any declared field
        // of that name. Calling finalizeType again just swaps in fresh instances with the same
        // settings.
        fields.put(UPDATED, new DateTimeField(updated_args));

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * Called when a property is not found on this {@link Type}; returns a
     * new {@link Collection} built from the collection configured under
     * that name.
     *
     * @param name Name of the configured collection
     */
    public Object propertyMissing(final String name) {
        final String METHOD_NAME = "propertyMissing";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, name);
        }

        Collection collection = null;

        try {
            // Throw missing property exception if it does not exist in the
            // collections collections.
            if (!Truth.ensureNotNull(collections.get(name))) {
                throw new MissingPropertyException(
                    name,
                    this.getClass());
            }

            Map<String, ?> config = collections.get(name);

            // Each access builds a new Collection from the stored config, so changes made to a
            // returned Collection never reach the next access of the same name.
            collection = new Collection(typeName);

            // A configured orderBy that fails Truth.check becomes a new empty ArrayList, so the
            // Collection is always given a list of its own rather than null. A configured list is
            // passed through as is, not copied.
            collection.setOrderBy(
                (Truth.check(config.get(ORDER_BY)))
                    ? (List)config.get(ORDER_BY)
                    : new ArrayList()
            );

            // Check to see if there is a configuration for member filters
            Object memberFilters = config.get(MEMBER_FILTERS);

            // A Map is taken as keyword arguments for a new Condition. A Condition or
            // ConditionOperator is used directly as the SqlProvider. Any other kind of value is
            // ignored and leaves the Collection without member filters.
            if (Truth.check(memberFilters)) {
                // check to see if the memberFilters are kw args
                if (memberFilters instanceof Map) {
                    // Build a condition from the keyword arguments
                    collection.setMemberFilters(
                        new Condition((Map)memberFilters));
                }
                // Otherwise, it is just a dumb object to setup the
                // filters
                else if (memberFilters instanceof Condition ||
                    memberFilters instanceof ConditionOperator ) {
                    collection.setMemberFilters((SqlProvider)memberFilters);
                }
            }

            return collection;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                // If MissingPropertyException was thrown, collection is still null here, so the
                // exit record logs null.
                logger.exiting(CLASS_NAME, METHOD_NAME, collection);
            }
        }
    }

    /**
     * Acts as a delegate to {@link Collection#limit(java.lang.Integer,java.lang.Integer) Collection::limit}
     * applied to a new {@link Collection}.
     *
     * @param start The starting index
     * @param count The number of rows to return
     * @return The new collection representing the filtered set of members.
     */
    public Collection limit(
        final Integer start,
        final Integer count) {
        final String METHOD_NAME = "limit";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                new Object[] {
                    start,
                    count
                }
            );
        }

        // Like the other delegates below, this builds a fresh Collection from typeName alone on
        // every call. A limit, filter or ordering set through one call is never carried into the
        // next, so further steps must be chained on the returned Collection. typeName must be set
        // first, since it is null until setTypeName.
        Collection result = new Collection(typeName).limit(start, count);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#getAt(java.lang.Object) Collection::getAt}
     * applied to a new {@link Collection}.
     *
     * @param k The index of the item to get.
     * @return The new collection representing the filtered set of members.
     */
    public Collection getAt(final Object k) {
        final String METHOD_NAME = "getAt";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, k);
        }

        Collection result = new Collection(typeName).getAt(k);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#list() Collection::list}
     * applied to a new {@link Collection}.
     *
     * @return This collection as a {@link List}.
     */
    public List<Member> list() {
        final String METHOD_NAME = "list";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<Member> result = new Collection(typeName).list();

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#list(Map) Collection::list(Map)}
     * applied to a new {@link Collection}.
     *
     * @return This collection as a {@link List}.
     */
    public List<Member> list(final Map<String, Object> kwargs) {
        final String METHOD_NAME = "list";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        List<Member> result = new Collection(typeName).list(kwargs);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#filter(Map) Collection::filter}
     * applied to a new {@link Collection}.
     *
     * @param kwargs A map of name/values to use in the filter
     * @return The new collection that represents the set of filter members.
     */
    public Collection filter(final Map<String, Object> kwargs) {
        final String METHOD_NAME = "filter";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        Collection result = new Collection(typeName).filter(kwargs);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#orderBy(java.util.List) Collection::orderBy}
     * applied to a new {@link Collection}.
     *
     * @param fieldNames Names of the fields to order this {@link Type}'s {@link Collection}.
     * @return The ordered collection (note that this is not the original collection).
     */
    public Collection orderBy(final List<String> fieldNames) {
        final String METHOD_NAME = "orderBy";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, fieldNames);
        }

        Collection result = new Collection(typeName).orderBy(fieldNames);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#iterator() Collection::iterator}
     * applied to a new {@link Collection}.
     *
     * @return An iterator for this item's collection.
     */
    public Iterator<Member> iterator() {
        final String METHOD_NAME = "iterator";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        // Type is Iterable, so a Groovy or Java for-each over a Type walks the members of a new
        // Collection each time it starts.
        Iterator<Member> result = new Collection(typeName).iterator();

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#latest() Collection::latest}
     * applied to a new {@link Collection}.
     *
     * @return The latest member.
     */
    public Member latest() {
        final String METHOD_NAME = "latest";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Member result = new Collection(typeName).latest();

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#in(java.util.List) Collection::in}
     * applied to a new {@link Collection}.
     *
     * @param inList The list of id values to return.
     * @return The set of members that match the provided set of ids as a {@link Map}.
     */
    public Map<Integer, Member> in(final List<Integer> inList) {
        final String METHOD_NAME = "in";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, inList);
        }

        Map<Integer, Member> result = new Collection(typeName).in(inList);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#exclude(Map) Collection.exclude(Map)}
     * applied to a new {@link Collection}.
     *
     * @param kwargs Filters to exclude from the collection.
     * @return The new filtered collection
     */
    public Collection exclude(final Map<String, Object> kwargs) {
        final String METHOD_NAME = "exclude";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        Collection result = new Collection(typeName).exclude(kwargs);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#size() Collection.size()}
     * applied to a new {@link Collection}.
     *
     * @return The number of items in this object's collection
     */
    public Integer size() {
        final String METHOD_NAME = "size";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Integer result = new Collection(typeName).size();

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#create(Map) Collection.create(Map)}
     * applied to a new {@link Collection}.
     *
     * @param member Data of the new member to create.
     * @return The new member added to the database
     */
    public Member create(final Map<String, Object> member) {
        final String METHOD_NAME = "create";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, member);
        }

        // The Map is handed to the Collection unchanged. Type neither validates nor converts its
        // values.
        Member result = new Collection(typeName).create(member);
        Member created = result;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return created;
    }

    /**
     * Acts as a delegate to {@link Collection#create(Member) Collection.create(Member)}
     * applied to a new {@link Collection}.
     *
     * @param member Object representing the newly created member that has
     * not yet been saved to the database.
     * @return The new member added to the database
     */
    public Member create(final Member member) {
        final String METHOD_NAME = "create";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, member);
        }

        Member result = new Collection(typeName).create(member);
        Member created = result;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return created;
    }

    /**
     * Acts as a delegate to {@link Collection#retrieve(Map) Collection.retrieve(Map)}
     * applied to a new {@link Collection}.
     *
     * @param kwargs A map of parameters to retrieve a member.
     * @return The result member in the collection.
     */
    public Member retrieve(final Map<String, Object> kwargs) {
        final String METHOD_NAME = "retrieve";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        Member result = new Collection(typeName).retrieve(kwargs);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#retrieve(java.lang.Object) Collection.retrieve(Object)}
     * applied to a new {@link Collection}.
     *
     * @return The member with the id value specified as an argument.
     */
    public Member retrieve(final Object id) {
        final String METHOD_NAME = "retrieve";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, id);
        }

        Member result = new Collection(typeName).retrieve(id);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#update(Map) Collection.update(Map)}
     * applied to a new {@link Collection}.
     *
     * @param kwargs A map of parameters to update a member.
     * @return The result member in the collection.
     */
    public Member update(final Map<String, Object> kwargs) {
        final String METHOD_NAME = "update";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }

        Member result = new Collection(typeName).update(kwargs);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Acts as a delegate to {@link Collection#update(Member) Collection.update(Member)}
     * applied to a new {@link Collection}.
     *
     * @param member The member that has been updated in the collection.
     * @return The result member in the collection.
     */
    public Member update(final Member member) {
        final String METHOD_NAME = "update";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, member);
        }

        Member result = new Collection(typeName).update(member);
        Member updated = result;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return updated;
    }

    /**
     * Acts as a delegate to {@link Collection#delete(java.lang.Object) Collection.delete(Object)}
     * applied to a new {@link Collection}.
     *
     * @param id The id of the member to delete
     * @return The result of the delete.
     */
    public Boolean delete(final Object id) {
        final String METHOD_NAME = "delete";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, id);
        }

        Boolean result = new Collection(typeName).delete(id);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Retrieves the primary field of this object, which is often the id
     * field.
     *
     * @return The {@link Field} that has its primary_key attribute is set to true.
     */
    public Field getIdField() {
        final String METHOD_NAME = "getIdField";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Field result = null;

        try {
            // Scans in insertion order and returns on the first field with primary_key set.
            // Assigning result before the return lets the finally block log the field that was
            // found.
            for (String field_name : fields.keySet()) {
                Field field = fields.get(field_name);
                if (field.primary_key) {
                    result = field;

                    return result;
                }
            }

            // Reached only when no field has primary_key set, for example before finalizeType has
            // run. The exit log then records null.
            throw new RuntimeException(Messages.__("PRIMARY_KEY_ERROR"));
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, result);
            }
        }
    }

    /**
     * Retrieves a {@link Field} object specified by this {@link Type} by
     * its name.  If there is no exact match, a case-insensitive search
     * is made.
     */
    public Field getField(final String name) {
        final String METHOD_NAME = "getField";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, name);
        }

        // The exact lookup comes first, so a name that matches exactly is never shadowed by
        // another field that differs only in case.
        Field result = fields.get(name);

        if (!Truth.ensureNotNull(result)) {
            for (String field_name : fields.keySet()) {
                // If several field names differ only in case, the first in insertion order wins. A
                // null name that has no exact match throws NullPointerException here as soon as
                // there is at least one field.
                if (field_name.toLowerCase().equals(name.toLowerCase())) {
                    result = fields.get(field_name);
                    break;
                }
            }
        }

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     * Given a {@link Map} of values, the values in the map are converted to the
     * appropriate types of the fields of this type.
     *
     * @param jsonObject The native java representation of a JSON object
     * @return A new {@link Member} object.
     */
    public Member fromJson(final Map<String, Object> jsonObject) {
        final String METHOD_NAME = "fromJson";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, jsonObject);
        }

        // The conversion of values to the types of this Type's fields is done by Json, with this
        // Type supplying the field definitions.
        Member result = Json.jsonObjectToMember(jsonObject, this);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    @Override
    /**
     * Returns a string representation of the object.
     *
     */
    public String toString() {
        final String METHOD_NAME = "toString";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append(getClass().getName());
        buffer.append(AT);
        // hashCode is appended in decimal, not in the hex form Object.toString uses. With two
        // fields whose strings are A and B the result reads "zero.resource.Type@1234 (A)  (B) )",
        // with two spaces between entries.
        buffer.append(this.hashCode());

        for (String field_name : fields.keySet()) {
            buffer.append(LEFT_PARA);
            buffer.append(fields.get(field_name));
            buffer.append(RIGHT_PARA);
        }

        // Appended even when there are no fields, giving "zero.resource.Type@1234)".
        buffer.append(RIGHT);

        String result = buffer.toString();

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
    * Returns a new instance of the current {@link Type}.
    *
    * @return A new {@link Type} object sharing the type name, collections,
    * fields, calculated fields, ordering and table of the current instance.
    */
    @Override
    public Type clone() {
        final String METHOD_NAME = "clone";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Type copy = new Type();

        copy.typeName = this.typeName;
        copy.collections = this.collections;
        // The copy shares the same map and list objects as this Type rather than copies of them,
        // so adding or removing a field, collection or calculated field through either instance
        // changes both. Only the references are shared: a later setFields or setCollections on one
        // instance rebinds that instance alone.
        copy.fields = this.fields;
        copy.calculatedFields = this.calculatedFields;
        copy.calculatedTypeFields = this.calculatedTypeFields;
        copy.orderBy = this.orderBy;
        copy.dbTable = this.dbTable;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, copy);
        }

        return copy;
    }

    /* Begin accessor methods */

    public Map<String, Field> getFields() {
        final String METHOD_NAME = "getFields";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            // Returns the live map, so callers can add or remove fields in place. The same holds
            // for the other getters that return maps and lists below.
            return fields;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, fields);
            }
        }
    }

    public void setFields(Map<String, Field> fields) {
        final String METHOD_NAME = "setFields";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                fields);
        }

        // Stores the caller's map itself, not a copy, so later changes to that map show through
        // this Type. If this runs after finalizeType and the new map has no field marked
        // primary_key, getIdField throws until finalizeType is called again.
        this.fields = fields;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }

    public String getTypeName() {
        final String METHOD_NAME = "getTypeName";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            return typeName;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, typeName);
            }
        }
    }

    public void setTypeName(String type_name) {
        final String METHOD_NAME = "setTypeName";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                type_name);
        }

        this.typeName = type_name;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }

    public Map<String, String> getCalculatedFields() {
        final String METHOD_NAME = "getCalculatedFields";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            return calculatedFields;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, calculatedFields);
            }
        }
    }

    public void setCalculatedFields(Map<String, String> calculated_fields) {
        final String METHOD_NAME = "setCalculatedFields";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                calculated_fields);
        }

        // Stores the caller's map itself, so it is shared with the caller from here on.
        this.calculatedFields = calculated_fields;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }

    public Map<String, String> getCalculatedTypeFields() {
        final String METHOD_NAME = "getCalculatedTypeFields";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            return calculatedTypeFields;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, calculatedTypeFields);
            }
        }
    }

    public void setCalculatedTypeFields(Map<String, String> calculatedTypeFields) {
        final String METHOD_NAME = "setCalculatedTypeFields";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                calculatedTypeFields);
        }

        this.calculatedTypeFields = calculatedTypeFields;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }

    public Map<String, Map<String, ?>> getCollections() {
        final String METHOD_NAME = "getCollections";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            return collections;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, collections);
            }
        }
    }

    public void setCollections(Map<String, Map<String, ?>> collections) {
        final String METHOD_NAME = "setCollections";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                collections);
        }

        // Stores the caller's map itself, so each later propertyMissing call reads whatever the
        // caller's map then holds.
        this.collections = collections;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }

    public List<String> getOrderBy() {
        final String METHOD_NAME = "getOrderBy";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            return orderBy;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, orderBy);
            }
        }
    }

    public void setOrderBy(List<String> orderBy) {
        final String METHOD_NAME = "setOrderBy";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                orderBy);
        }

        // Replaces the empty list set at construction. That list cannot be modified, so a caller
        // who wants to add entries must set a mutable list first.
        this.orderBy = orderBy;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }

    public String getDbTable() {
        final String METHOD_NAME = "getDbTable";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        try {
            return dbTable;
        }
        finally {
            if (logger.isLoggable(java.util.logging.Level.FINER)) {
                logger.exiting(CLASS_NAME, METHOD_NAME, dbTable);
            }
        }
    }

    public void setDbTable(String dbTable) {
        final String METHOD_NAME = "setDbTable";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(
                CLASS_NAME,
                METHOD_NAME,
                dbTable);
        }

        this.dbTable = dbTable;

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(
                CLASS_NAME,
                METHOD_NAME);
        }
    }
    /* End accessor methods */
    /**
     *  Creates a new {@link Type} object from a local file
     *
     */
    public static Type fromJson(String typeName, File file) {
        final String METHOD_NAME = "fromJson";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, file);
        }

        // typeName is passed straight to JsonToType, and only the source is logged on entry.
        Type result = JsonToType.buildType(typeName, file);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     *  Creates a new {@link Type} object from an {@link InputStream}
     *
     */
    public static Type fromJson(String typeName, InputStream input) {
        final String METHOD_NAME = "fromJson";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, input);
        }

        Type result = JsonToType.buildType(typeName, input);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     *  Creates a new {@link Type} object from a {@link Reader}
     *
     */
    public static Type fromJson(String typeName, Reader reader) {
        final String METHOD_NAME = "fromJson";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, reader);
        }

        Type result = JsonToType.buildType(typeName, reader);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    /**
     *  Creates a new {@link Type} object from a {@link String} representation
     *  of the JSON
     *
     */
    public static Type fromJson(String typeName, String json) {
        final String METHOD_NAME = "fromJson";

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, json);
        }

        Type result = JsonToType.buildType(typeName, json);

        if (logger.isLoggable(java.util.logging.Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }
}
