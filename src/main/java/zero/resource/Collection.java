/*
 * Holds a chainable query over the stored members of one named type and runs it as SQL only when
 * results are asked for. The query-shaping methods (filter, exclude, orderBy, limit, getAt) leave
 * the receiver unchanged: they clone it through bean getters and setters and adjust the clone, and
 * each clone starts with empty result caches. list() and size() turn the accumulated filters,
 * ordering and paging into SQL through Database and run it on the Manager obtained from
 * SqlCollection, keeping the first answer in per-instance caches. create, update and delete each
 * write a single row keyed by the type's primary-key field, and create and update then read that
 * row back through retrieve.
 */
package zero.resource;

import com.ibm.pdq.runtime.data.handlers.ConstantRowHandler;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;

import groovy.lang.Closure;
import groovy.lang.IntRange;
import groovy.lang.MissingPropertyException;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.logging.LogHelper;
import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.data.ValueLocalTransaction;
import zero.data.groovy.ClosureValueLocalTransaction;
import zero.data.handler.PagingResultHandler;
import zero.data.internal.DataRuntimeExceptionFactory;
import zero.resource.backends.sql.Database;
import zero.resource.backends.sql.MemberRowHandler;
import zero.resource.backends.sql.SqlCollection;
import zero.resource.conditions.Condition;
import zero.resource.conditions.ConditionNot;
import zero.resource.conditions.SqlProvider;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.MalformedConditionException;
import zero.resource.exceptions.MemberDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.fields.Field;
import zero.resource.format.Json;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

/**
 * Implementing Iterable lets a for-each loop run list() directly; although the class is marked
 * Cloneable, clone() builds its copy by reflection rather than through Object.clone.
 */
public class Collection implements Iterable<Member>, Cloneable {
	private static final String USING_CACHED_RESULTS = "USING_CACHED_RESULTS";
	private static final String ID = "id";
	private static final String ID__IN = "id__in";
	private static final String NEG_UPDATED = "-updated";
	private static final String TYPE = "type";
	private static final String CLASS_NAME = Collection.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
	private static final List<String> QUERY_TERMS = Arrays.asList("equals", "gt", "gte", "lt", "lte", "in", "contains",
			"endswith", "startswith", "on", "after", "before", "between", "year", "month", "day");
	/**
	 * Bean property names that clone() copies, in this order, from this instance to the new one;
	 * the two caches and the type are not listed, so a clone queries again and resolves its type
	 * by name.
	 */
	private static final List<String> properties = Arrays.asList("collectionName", "memberFilters", "orderBy", "distinct",
			"propertyFilters", "mappedFields", "start", "count");
	/**
	 * Result of the last count query after paging is applied; null until size() runs on this
	 * instance.
	 */
	private Integer sizeCache = null;
	/**
	 * Members read by the first list() call on this instance and reused afterwards; only a new
	 * instance, such as a clone, starts without them.
	 */
	private List<Member> listCache = null;
	private Type type = null;
	private String collectionName = null;
	private SqlProvider memberFilters = null;
	private List<String> orderBy = null;
	private Map<String, String> mappedFields = null;
	private List<String> propertyFilters = null;
	/**
	 * Zero-based offset into the result rows; limit() accepts only values of 0 or more.
	 */
	private int start = 0;
	/**
	 * Maximum number of rows, where -1 means no cap; filter, exclude and in refuse to run unless
	 * start is 0 and count is -1.
	 */
	private int count = -1;
	private Boolean distinct = null;

	/**
	 * Starts every query unfiltered, unordered and unpaged over the type that TypeCollection
	 * returns for the name; clone() calls this constructor by reflection, so a subclass needs one
	 * that takes a single String.
	 */
	public Collection(String typeName) {
		final String METHOD_NAME = "Collection";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, typeName);
		}
		collectionName = typeName;
		type = TypeCollection.retrieve(collectionName);
		memberFilters = new Condition();
		orderBy = Collections.emptyList();
		distinct = Boolean.FALSE;
		propertyFilters = Collections.emptyList();
		mappedFields = Collections.emptyMap();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	/**
	 * kwargs are applied after this(typeName) sets the defaults, so each key overrides a default;
	 * every key must name a bean property that has a setter, because mixin resolves keys by
	 * introspection.
	 */
	public Collection(String typeName, Map<String, Object> kwargs) {
		this(typeName);
		final String METHOD_NAME = "Collection";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, typeName);
		}
		mixin(kwargs);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, this);
		}
	}

	/**
	 * Groovy calls this when an unknown property is read; the name is looked up among the type's
	 * calculated fields, and that text is rendered as a Groovy template with a single binding,
	 * "type", pointing at this collection's Type.
	 */
	public Object propertyMissing(String name) {
		final String METHOD_NAME = "propertyMissing";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, name);
		}
		String text = type.getCalculatedTypeFields().get(name);
		// Throwing MissingPropertyException keeps Groovy's usual failure for names that are
		// neither real nor calculated properties.
		if (!Truth.ensureNotNull(text)) {
			throw new MissingPropertyException(name, getClass());
		}
		String result = null;
		try {
			// A new engine is built on each call, so the template text is compiled again on every
			// read.
			SimpleTemplateEngine template = new SimpleTemplateEngine();
			Template actualTemplate = template.createTemplate(text);
			Map classAsMap = MapFactory.create(TYPE, type);
			Writable output = actualTemplate.make(classAsMap);
			result = output.toString();
			return result;
		} catch (Exception e) {
			throw new FieldCreationException(Messages.___2("CALCULATED_FIELD_EXCEPTION", name, type.getTypeName(), text),
					e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
		}
	}

	public Type getType() {
		final String METHOD_NAME = "getType";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return type;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, type);
			}
		}
	}

	/**
	 * A type set here is not carried into clones, since clone() looks the type up again by
	 * collection name.
	 */
	public void setType(Type type) {
		final String METHOD_NAME = "setType";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, type);
		}
		this.type = type;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public String getCollectionName() {
		final String METHOD_NAME = "getCollectionName";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return collectionName;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, collectionName);
			}
		}
	}

	/**
	 * A new name changes which type clone() resolves for derived collections, while this instance
	 * keeps its current type.
	 */
	public void setCollectionName(String collectionName) {
		final String METHOD_NAME = "setCollectionName";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, collectionName);
		}
		this.collectionName = collectionName;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public SqlProvider getMemberFilters() {
		final String METHOD_NAME = "getMemberFilters";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return memberFilters;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, memberFilters);
			}
		}
	}

	public void setMemberFilters(SqlProvider memberFilters) {
		final String METHOD_NAME = "setMemberFilters";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, memberFilters);
		}
		this.memberFilters = memberFilters;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public List<String> getOrderBy() {
		final String METHOD_NAME = "getOrderBy";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return orderBy;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, orderBy);
			}
		}
	}

	/**
	 * Entries are passed unchanged to Database.getSql; latest() relies on the "-updated" form.
	 */
	public void setOrderBy(List<String> orderBy) {
		final String METHOD_NAME = "setOrderBy";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, orderBy);
		}
		this.orderBy = orderBy;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public Map<String, String> getMappedFields() {
		final String METHOD_NAME = "getMappedFields";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return mappedFields;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, mappedFields);
			}
		}
	}

	public void setMappedFields(Map<String, String> mappedFields) {
		final String METHOD_NAME = "setMappedFields";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, mappedFields);
		}
		this.mappedFields = mappedFields;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public List<String> getPropertyFilters() {
		final String METHOD_NAME = "getPropertyFilters";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return propertyFilters;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, propertyFilters);
			}
		}
	}

	public void setPropertyFilters(List<String> propertyFilters) {
		final String METHOD_NAME = "setPropertyFilters";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, propertyFilters);
		}
		this.propertyFilters = propertyFilters;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public int getStart() {
		final String METHOD_NAME = "getStart";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return start;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, start);
			}
		}
	}

	/**
	 * Unlike limit(), this setter and setCount do no range check and do not clear the list or size
	 * caches.
	 */
	public void setStart(int start) {
		final String METHOD_NAME = "setStart";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, start);
		}
		this.start = start;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public int getCount() {
		final String METHOD_NAME = "getCount";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return count;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, count);
			}
		}
	}

	public void setCount(int count) {
		final String METHOD_NAME = "setCount";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, count);
		}
		this.count = count;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	public Boolean getDistinct() {
		final String METHOD_NAME = "getDistinct";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		try {
			return distinct;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, distinct);
			}
		}
	}

	public void setDistinct(Boolean distinct) {
		final String METHOD_NAME = "setDistinct";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, distinct);
		}
		this.distinct = distinct;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}

	/**
	 * Returns a paged copy. Both values must be non-null, with start at least 0 and count at least
	 * -1: limit(0, -1) removes paging and limit(20, 10) asks for rows 20 to 29. Any other input
	 * raises RuntimeException.
	 */
	public Collection limit(Integer start, Integer count) {
		final String METHOD_NAME = "limit";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { start, count });
		}
		if (Truth.ensureNotNull(start) && Truth.ensureNotNull(count) && start >= 0 && count >= -1) {
			Collection clone = clone();
			clone.start = start.intValue();
			clone.count = count.intValue();
			Collection returned = clone;
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, clone);
			}
			return returned;
		} else {
			throw new RuntimeException(Messages.__("BAD_LIMIT_PARAMS"));
		}
	}

	/**
	 * Serves Groovy subscripting with a range by turning an inclusive range into an offset and a
	 * length, so coll[2..5] becomes limit(2, 4). A key that is not an IntRange, or a range with a
	 * negative end, raises IllegalArgumentException.
	 */
	public Collection getAt(Object k) {
		final String METHOD_NAME = "getAt";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, k);
		}
		if (!(k instanceof IntRange)) {
			throw new IllegalArgumentException(Messages.___2("BAD_LIMIT_RANGE", k));
		}
		IntRange range = (IntRange) k;
		if (range.getFromInt() >= 0 && range.getToInt() >= 0) {
			Collection result = limit(Integer.valueOf(range.getFromInt()),
					Integer.valueOf(range.getToInt() - range.getFromInt() + 1));
			Collection returned = result;
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, result);
			}
			return returned;
		} else {
			throw new IllegalArgumentException(
					Messages.___2("BAD_LIMIT_INDEX", Integer.valueOf(range.getFromInt()), Integer.valueOf(range.getToInt())));
		}
	}

	/**
	 * Runs the SELECT at most once per successful call on an instance; after that the cached list
	 * is returned without touching the database.
	 */
	public List<Member> list() {
		final String METHOD_NAME = "list";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		List<Member> results;
		if (Truth.ensureNotNull(listCache)) {
			results = listCache;
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, USING_CACHED_RESULTS, results);
			}
		} else {
			// getSql returns a two-element list holding the SQL text at index 0 and the list of
			// bind arguments at index 1.
			List sql = getDatabase().getSql(type, memberFilters, propertyFilters, mappedFields, orderBy);
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_SQL", sql.toArray());
			}
			Manager data = getData();
			String sqlString = (String) sql.get(0);
			List<Object> args = (List) sql.get(1);
			try {
				// The read runs between beginTransaction and endTransaction; endTransaction sits
				// in finally, so the transaction is closed on failure as well as on success.
				data.beginTransaction();
				// getSql is given neither start nor count, so paging is applied to the rows by
				// this handler, while MemberRowHandler builds a Member of this type from each row.
				PagingResultHandler<Member> resultHandler = new PagingResultHandler(Integer.valueOf(start),
						Integer.valueOf(count), new MemberRowHandler(type));
				Iterator<Member> rawResult = (Iterator) data.query(sqlString, resultHandler, args.toArray());
				results = new ArrayList();
				while (rawResult.hasNext()) {
					Member row = rawResult.next();
					if (logger.isLoggable(Level.FINER)) {
						LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "USING_MEMBER", row);
					}
					results.add(row);
				}
				// The cache is set only after every row has been read, so a failure part-way
				// leaves it null and the next call queries again.
				listCache = results;
			} catch (Exception e) {
				DataRuntimeException ex = DataRuntimeExceptionFactory
						.create(Messages.___2("LIST_ERROR", sqlString, args, data), e);
				throw ex;
			} finally {
				data.endTransaction();
			}
		}
		List returned = results;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, results);
		}
		return returned;
	}

	/**
	 * Same as filter(kwargs).list(); the filtered clone is then dropped, so its cached rows are
	 * not kept on this instance.
	 */
	public List<Member> list(Map<String, Object> kwargs) {
		final String METHOD_NAME = "list";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		List<Member> results = filter(kwargs).list();
		List returned = results;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, results);
		}
		return returned;
	}

	/**
	 * Returns a copy that also rejects members matching kwargs. When kwargs fails Truth.check, the
	 * copy keeps the same filters. A paged collection raises RuntimeException.
	 */
	public Collection exclude(Map<String, Object> kwargs) {
		final String METHOD_NAME = "exclude";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		if (start == 0 && count == -1) {
			Collection clone = clone();
			if (Truth.check(kwargs)) {
				// The negated condition is joined with and(), so it narrows the filters the copy
				// already has instead of replacing them.
				clone.memberFilters = clone.memberFilters.and(new ConditionNot(new Condition(kwargs)));
			}
			Collection returned = clone;
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, clone);
			}
			return returned;
		} else {
			throw new RuntimeException(Messages.__("EXCLUDE_FAILED"));
		}
	}

	/**
	 * Replaces the ordering on a copy rather than adding to it; unlike filter and exclude, this
	 * works on paged collections too.
	 */
	public Collection orderBy(List<String> fieldNames) {
		final String METHOD_NAME = "orderBy";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, fieldNames);
		}
		Collection clone = clone();
		clone.orderBy = fieldNames;
		Collection returned = clone;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, clone);
		}
		return returned;
	}

	/**
	 * Returns a copy whose filters are the current ones joined with and() to a condition built
	 * from kwargs. When kwargs fails Truth.check, the copy keeps the same filters. A paged
	 * collection raises RuntimeException.
	 */
	public Collection filter(Map<String, Object> kwargs) {
		final String METHOD_NAME = "filter";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		if (start == 0 && count == -1) {
			Collection clone = clone();
			if (Truth.check(kwargs)) {
				clone.memberFilters = clone.memberFilters.and(new Condition(kwargs));
			}
			Collection returned = clone;
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, clone);
			}
			return returned;
		} else {
			throw new RuntimeException(Messages.__("FILTER_FAILED"));
		}
	}

	/**
	 * Every for-each loop goes through list(), so iterating one instance again reuses its cached
	 * rows.
	 */
	public Iterator<Member> iterator() {
		return list().iterator();
	}

	/**
	 * Counts with a separate count query instead of loading rows through list(), then applies
	 * start and count arithmetically and caches the answer in sizeCache.
	 */
	public Integer size() {
		final String METHOD_NAME = "size";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Integer result;
		if (Truth.check(sizeCache)) {
			result = sizeCache;
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_CACHED_COUNT", sizeCache);
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "COUNT_QUERY");
			}
			// The count query is built from the type and member filters only; ordering, mapped
			// fields and property filters do not affect it.
			List sql = getDatabase().getCountSql(type, memberFilters);
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_SQL", sql.toArray());
			}
			String sqlString = (String) sql.get(0);
			List<Object> args = (List) sql.get(1);
			Manager data = getData();
			// The count is read with queryFirst and without the explicit begin and end calls that
			// list() makes.
			result = (Integer) data.queryFirst(sqlString, (RowHandler) new ConstantRowHandler(Integer.class),
					args.toArray());
			// Example: 10 matching rows with start 3 and count 5 give max(0, 10 - 3) = 7, then
			// min(5, 7) = 5; with start 12 the first step gives max(0, -2) = 0.
			if (start != 0) {
				result = Integer.valueOf(Math.max(0, result.intValue() - start));
			}
			if (count != -1) {
				result = Integer.valueOf(Math.min(count, result.intValue()));
			}
			sizeCache = result;
		}
		Integer returned = result;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return returned;
	}

	/**
	 * Returns the first row of a copy limited to one row and ordered by "-updated", keeping this
	 * collection's filters and offset. It raises RuntimeException when count is 0, when start is
	 * -1, or when no row comes back.
	 */
	public Member latest() {
		final String METHOD_NAME = "latest";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		if (count != 0 && start != -1) {
			Collection clone = clone();
			clone.count = 1;
			clone.orderBy = Arrays.asList("-updated");
			List<Member> results = clone.list();
			if (results.size() == 1) {
				Member result = results.get(0);
				Member returned = result;
				if (logger.isLoggable(Level.FINER)) {
					logger.exiting(CLASS_NAME, METHOD_NAME, result);
				}
				return returned;
			} else {
				throw new RuntimeException(Messages.__("BAD_RETURN_SIZE"));
			}
		} else {
			throw new RuntimeException(Messages.__("ORDERBY_FAILED"));
		}
	}

	/**
	 * Fetches members whose ids are in idList and maps each one by its "id" property, in result
	 * order; it works only on unpaged collections. A list that fails Truth.check skips the query
	 * and yields an immutable empty map.
	 */
	public Map<Integer, Member> in(List<Integer> idList) {
		final String METHOD_NAME = "in";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		if (start == 0 && count == -1) {
			Map<Integer, Member> results;
			if (Truth.check(idList)) {
				Map<String, Object> kwargs = new LinkedHashMap(1);
				kwargs.put("id__in", idList);
				List<Member> in = list(kwargs);
				results = new LinkedHashMap(in.size());
				for (Member member : in) {
					// Ids that match no row are simply absent from the map; the property is cast
					// to Integer, so an id of any other class raises ClassCastException here.
					results.put((Integer) member.getProperty("id"), member);
				}
			} else {
				results = Collections.emptyMap();
			}
			Map returned = results;
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, results);
			}
			return returned;
		} else {
			throw new RuntimeException(Messages.__("IN_FAILED"));
		}
	}

	/**
	 * Validates the member, builds an INSERT from its values, runs it, and returns a new Member
	 * read back by the generated key, so the result shows what the database stored.
	 */
	public Member create(Member member) {
		final String METHOD_NAME = "create";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, member);
		}
		Map<String, List<String>> errors = member.validate();
		// A non-empty error map stops with ValidationException before any SQL is built.
		if (Truth.check(errors)) {
			ValidationException error = new ValidationException();
			error.setMessages(errors);
			throw error;
		}
		String id_field_name = getIdFieldName();
		Map<String, Object> field_values = new LinkedHashMap();
		// When the member already holds a primary-key value, its own value map is used as is, key
		// included; otherwise a new map leaves the key out so the database supplies it.
		if (Truth.check(member.propertyMissing(id_field_name))) {
			field_values = member.getValues();
		} else {
			for (String field_name : member.getValues().keySet()) {
				if (!field_name.equals(id_field_name)) {
					field_values.put(field_name, member.getValues().get(field_name));
				}
			}
		}
		// Each value is replaced by the field's preSave result (true marks a create) after
		// toSqlType converts it; only values change, so no key is added or removed while the key
		// set is iterated.
		for (String field_name : field_values.keySet()) {
			Field field = member.getType().getField(field_name);
			Object value = field.preSave(member, Boolean.valueOf(true));
			value = getDatabase().toSqlType(value);
			field_values.put(field_name, value);
		}
		// The column list, the placeholders and the argument list all come from the same map, so
		// they line up: fields a, b and c give "a, b, c", "?,?,?" and three arguments in that
		// order.
		String columns = DefaultGroovyMethods.join(field_values.keySet(), ", ");
		Object[] qs = new Object[field_values.size()];
		Arrays.fill(qs, "?");
		String inserts = DefaultGroovyMethods.join(qs, ",");
		String dbTable = type.getDbTable();
		// The statement text built from the template is passed through insertSql with the table
		// name before it is run.
		String sql = Messages.___2("INSERT_SQL_TEMPLATE", dbTable, columns, inserts);
		sql = getDatabase().insertSql(sql, dbTable);
		List<Object> args = DefaultGroovyMethods.toList(field_values.values());
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_SQL", new Object[] { sql, args });
		}
		Manager data = getData();
		// The insert asks for the generated value of the primary-key column and receives it as a
		// Number, which retrieve then uses as the lookup key.
		Number id = data.insert(sql, Number.class, new String[] { id_field_name }, args.toArray());
		member = retrieve(id);
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "INSERTED_MEMBER", member);
		}
		Member returned = member;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, member);
		}
		return returned;
	}

	/**
	 * Wraps kwargs in a Member of this collection's type and hands it to the Member-based create.
	 */
	public Member create(Map<String, Object> kwargs) {
		final String METHOD_NAME = "create";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		Member member = new Member(type, kwargs);
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "MEMBER_CONVERTED", member);
		}
		Member createdMember = create(member);
		Member returned = createdMember;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, createdMember);
		}
		return returned;
	}

	/**
	 * Looks up exactly one member through filter(): no match raises MemberDoesNotExistException
	 * and more than one raises MalformedConditionException. Because it goes through filter(), a
	 * paged collection raises RuntimeException.
	 */
	public Member retrieve(Map<String, Object> kwargs) {
		final String METHOD_NAME = "retrieve";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		Collection clone = filter(kwargs);
		List<Member> member_list = clone.list();
		if (member_list.size() < 1) {
			throw new MemberDoesNotExistException(Messages.___2("MEMBER_DOES_NOT_EXIST", collectionName, kwargs));
		}
		if (member_list.size() > 1) {
			throw new MalformedConditionException(Messages.___2("RETRIEVE_RETURNED_TOO_MUCH", collectionName, kwargs));
		}
		Member member = member_list.get(0);
		Member returned = member;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, member);
		}
		return returned;
	}

	/**
	 * Builds a one-entry filter from the primary-key field name, for example {id: 7} when that
	 * field is named id.
	 */
	public Member retrieve(Object id) {
		final String METHOD_NAME = "retrieve";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, id);
		}
		Map<String, Object> args = MapFactory.create(getIdFieldName(), id);
		Member retrievedMember = retrieve(args);
		Member returned = retrievedMember;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, retrievedMember);
		}
		return returned;
	}

	/**
	 * Wraps kwargs in a Member of this collection's type; the map has to include the key value,
	 * because the UPDATE is matched on it.
	 */
	public Member update(Map<String, Object> kwargs) {
		final String METHOD_NAME = "update";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		Member member = new Member(type, kwargs);
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "MEMBER_CONVERTED", member);
		}
		Member updatedMember = update(member);
		Member returned = updatedMember;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, updatedMember);
		}
		return returned;
	}

	/**
	 * Validates the member, then writes every non-key value in one UPDATE matched on the key
	 * value, and reads the row back.
	 */
	public Member update(Member member) {
		final String METHOD_NAME = "update";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, member);
		}
		Map<String, List<String>> errors = member.validate();
		if (Truth.check(errors)) {
			ValidationException error = new ValidationException();
			error.setMessages(errors);
			throw error;
		}
		String id_field_name = getIdFieldName();
		Map<String, Object> field_values = new LinkedHashMap();
		for (String field_name : member.getValues().keySet()) {
			if (!field_name.equals(id_field_name)) {
				field_values.put(field_name, member.getValues().get(field_name));
			}
		}
		List<String> update_elements = new ArrayList();
		for (String field_name : field_values.keySet()) {
			update_elements.add(Messages.___2("UPDATE_FIELD_ELEMENT", field_name));
			Field field = member.getType().getField(field_name);
			// preSave is passed false here, marking an update, where create passes true.
			Object value = field.preSave(member, Boolean.valueOf(false));
			value = getDatabase().toSqlType(value);
			field_values.put(field_name, value);
		}
		// The SET elements follow field_values' key order, and the arguments follow the same
		// order: one value for each element, with the key value appended last.
		String updates = DefaultGroovyMethods.join(update_elements, Messages.__("UPDATE_FIELD_JOINER"));
		String sql = Messages.___2("UPDATE_SQL_TEMPLATE", type.getDbTable(), updates, id_field_name);
		List<Object> args = new ArrayList();
		args.addAll(field_values.values());
		args.add(member.propertyMissing(id_field_name));
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_SQL", new Object[] { sql, args });
		}
		Manager data = getData();
		Integer affected_rows = (Integer) data.update(sql, args.toArray());
		// When no row is affected, no row has that key value, and this is reported as
		// MemberDoesNotExistException.
		if (!Truth.check(affected_rows)) {
			throw new MemberDoesNotExistException(Messages.___2("MEMBER_NOT_UPDATED", member.toString()));
		}
		// The key value is cast to Integer for the read-back, so a key of any other class fails
		// here after the UPDATE has already run.
		member = retrieve((Integer) member.propertyMissing(id_field_name));
		Member returned = member;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, member);
		}
		return returned;
	}

	/**
	 * Deletes one row by primary-key value; a delete that affects no row throws, so a normal
	 * return is always true.
	 */
	public Boolean delete(Object id) {
		final String METHOD_NAME = "delete";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, id);
		}
		String id_field_name = getIdFieldName();
		String sql = Messages.___2("DELETE_SQL_TEMPLATE", type.getDbTable(), id_field_name);
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "USING_SQL", new Object[] { sql, id });
		}
		Integer affected_rows = (Integer) getData().update(sql, new Object[] { id });
		if (!Truth.check(affected_rows)) {
			throw new MemberDoesNotExistException(Messages.___2("MEMBER_NOT_DELETED", id.toString()));
		}
		Boolean result = Truth.check(affected_rows);
		Boolean returned = result;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return returned;
	}

	/**
	 * The database and the manager are fetched by static calls each time rather than stored in
	 * fields, so all instances share whatever those calls return.
	 */
	protected static Database getDatabase() {
		return Database.getDatabase();
	}

	/**
	 * True when SqlCollection reports no request-scoped connection.
	 */
	protected boolean isTransactionManagement() {
		return !SqlCollection.hasRequestConnection();
	}

	public static Manager getData() {
		return SqlCollection.getData();
	}

	/**
	 * Sets each entry through the setter named by its key; a key with no matching bean property
	 * fails with a RuntimeException that wraps the introspection error.
	 */
	protected void mixin(Map<String, Object> kwargs) {
		final String METHOD_NAME = "mixin_hash";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
		}
		try {
			for (Map.Entry<String, Object> entry : kwargs.entrySet()) {
				setPropertyValue(entry.getKey(), this, entry.getValue());
			}
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME);
			}
		}
	}

	/**
	 * Creates an instance of the runtime class through its String constructor, then copies each
	 * name in properties with this instance's getter and the copy's setter. The setters shown only
	 * assign, so the copy shares the same list, map and condition objects with this one.
	 */
	@Override
	public Collection clone() {
		final String METHOD_NAME = "clone";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Collection clone = null;
		try {
			clone = (Collection) DefaultGroovyMethods.newInstance(getClass(), new Object[] { collectionName });
			for (String property : properties) {
				setPropertyValue(property, clone);
			}
			return clone;
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME, clone);
			}
		}
	}

	/**
	 * Writes one value through a setter; it reads from the shared writeMethods cache but adds
	 * nothing to it, leaving that to the two-argument form.
	 */
	private void setPropertyValue(String property, Collection object, Object value) {
		final String METHOD_NAME = "setPropertyValue";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { property, object, value });
		}
		try {
			Method writeMethod = writeMethods.get(property);
			if (!Truth.ensureNotNull(writeMethod)) {
				PropertyDescriptor descriptor = new PropertyDescriptor(property, object.getClass());
				writeMethod = descriptor.getWriteMethod();
			}
			writeMethod.invoke(object, new Object[] { value });
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (SecurityException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (IntrospectionException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME);
			}
		}
	}

	/**
	 * Reflection caches shared by every instance and keyed only by property name, so the Method
	 * found by the first introspection serves every later lookup of that name; synchronized maps
	 * let concurrent clone() calls fill them.
	 */
	private static Map<String, Method> readMethods = Collections.synchronizedMap(new LinkedHashMap(10));
	private static Map<String, Method> writeMethods = Collections.synchronizedMap(new LinkedHashMap(10));

	/**
	 * Copies one property from this instance into object by calling the getter on this and the
	 * setter on object, with each Method looked up once and then cached.
	 */
	private void setPropertyValue(String property, Collection object) {
		final String METHOD_NAME = "setPropertyValue";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { property, object });
		}
		Object value;
		try {
			Method readMethod = readMethods.get(property);
			if (!Truth.ensureNotNull(readMethod)) {
				PropertyDescriptor descriptor = new PropertyDescriptor(property, object.getClass());
				readMethod = descriptor.getReadMethod();
				readMethods.put(property, readMethod);
			}
			// The getter is invoked on this, the source of the copy, not on object.
			value = readMethod.invoke(this, new Object[0]);
		} catch (IntrospectionException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", property), e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", property), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", property), e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_READ_ERROR", property), e);
		}
		try {
			Method writeMethod = writeMethods.get(property);
			if (!Truth.ensureNotNull(writeMethod)) {
				PropertyDescriptor descriptor = new PropertyDescriptor(property, object.getClass());
				writeMethod = descriptor.getWriteMethod();
				writeMethods.put(property, writeMethod);
			}
			writeMethod.invoke(object, new Object[] { value });
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (SecurityException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (IntrospectionException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(Messages.___2("REFLECTION_WRITE_ERROR", property, value), e);
		} finally {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, METHOD_NAME);
			}
		}
	}

	/**
	 * Walks the type's fields in key order and returns the name of the first one flagged
	 * primary_key, or null when none is flagged; every key-based operation here depends on this
	 * name.
	 */
	public String getIdFieldName() {
		final String METHOD_NAME = "getIdFieldName";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		String name = null;
		for (String field_name : type.getFields().keySet()) {
			Field field = type.getField(field_name);
			if (field.primary_key) {
				name = field.name;
				break;
			}
		}
		String result = name;
		logger.exiting(CLASS_NAME, METHOD_NAME, name);
		return result;
	}

	/**
	 * Looks up the key field by the name getIdFieldName returns.
	 */
	public Field getIdField() {
		final String METHOD_NAME = "getIdField";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		String id_field_name = getIdFieldName();
		Field field = type.getField(id_field_name);
		Field returned = field;
		logger.exiting(CLASS_NAME, METHOD_NAME, field);
		return returned;
	}

	/**
	 * Returns this collection unchanged.
	 */
	public Object tagData() {
		final String METHOD_NAME = "tagData";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		Collection self = this;
		logger.exiting(CLASS_NAME, METHOD_NAME, this);
		return self;
	}

	/**
	 * Delegates turning a list of members into a list of maps to Json.collectionToJsonArray; it is
	 * static, so it takes any member list.
	 */
	public static List<Map<String, Object>> toJson(List<Member> collection) {
		final String METHOD_NAME = "toJson";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, collection);
		}
		List<Map<String, Object>> maps = Json.collectionToJsonArray(collection);
		List returned = maps;
		logger.exiting(CLASS_NAME, METHOD_NAME, maps);
		return returned;
	}

	/**
	 * Wraps a Groovy closure and its arguments in a ClosureValueLocalTransaction and runs it
	 * through the value-returning overload.
	 */
	public static Object inTransaction(Closure closure, Object... args) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { closure, args });
		}
		ClosureValueLocalTransaction tx = new ClosureValueLocalTransaction(closure, args);
		Object result = inTransaction(tx);
		Object returned = result;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return returned;
	}

	/**
	 * Hands the transaction to the shared Manager and returns whatever it yields; any exception
	 * reaches the caller.
	 */
	public static Object inTransaction(ValueLocalTransaction tx) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { tx });
		}
		Manager data = getData();
		Object result = data.inTransaction(tx);
		Object returned = result;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}
		return returned;
	}

	/**
	 * Same as the value-returning form, for transactions that return nothing.
	 */
	public static void inTransaction(LocalTransaction tx) throws Exception {
		final String METHOD_NAME = "inTransaction";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { tx });
		}
		Manager data = getData();
		data.inTransaction(tx);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, METHOD_NAME);
	}
}
