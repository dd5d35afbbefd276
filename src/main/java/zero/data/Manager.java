/*
 * Runs SQL through a repeated pattern: each data method gets a connection with open(), works on
 * it, and hands it back with release(), which closes only connections opened for that one call.
 * The instance fields current, depth and rollbackOnly are shared by all calls on one manager and
 * hold the open transaction. beginTransaction and endTransaction must be called in pairs, and
 * inTransaction does this around a unit of work. The DataSource is built on first need from
 * configuration by reflection, and values are converted to the setter and key types by convert().
 */
package zero.data;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import javax.sql.DataSource;

import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import zero.core.context.GlobalContext;
import zero.data.internal.DataRuntimeExceptionFactory;

/**
 * Data access over plain JDBC. A manager either wraps a connection it is given (and never closes
 * it) or takes connections from the DataSource configured under /config/db/&lt;dbKey&gt;: a map
 * with the DataSource's class under "class" and its bean properties as the other entries. Outside
 * a transaction each call runs on its own auto-committed connection; between beginTransaction and
 * the matching endTransaction (nested pairs join the outer one) all calls share one connection,
 * committed at the end, or rolled back when a transaction run by inTransaction failed. SQL errors
 * come back as the unchecked DataRuntimeException.
 */
public class Manager {

    private static final String DERBY_PREFIX = "org.apache.derby.";

    /**
     * Null for a manager that wraps a connection; dataSource() is reached only when no connection
     * was given.
     */
    private final String dbKey;
    private final Connection given;
    /**
     * Built once by dataSource() and then reused for every new connection.
     */
    private DataSource dataSource;
    /**
     * Non-null only while depth is above zero; every call made during the transaction uses it.
     */
    private Connection current;
    /**
     * Counts the begin calls not yet matched by an end; only the outermost pair opens and finishes
     * the connection.
     */
    private int depth;
    /**
     * Set by any failing inTransaction at any depth and read only at the outermost end, so an
     * inner failure rolls back the whole transaction.
     */
    private boolean rollbackOnly;

    /**
     * The caller owns this connection: release() and endTransaction() never close it.
     */
    public Manager(Connection connection) {
        this.dbKey = null;
        this.given = connection;
    }

    private Manager(String dbKey) {
        this.dbKey = dbKey;
        this.given = null;
    }

    /** A manager for the database configured under /config/db/&lt;dbKey&gt;; it connects on first use. */
    public static Manager create(String dbKey) {
        return new Manager(dbKey);
    }

    public String getVendor() {
        Connection connection = open();
        try {
            return connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        } finally {
            release(connection);
        }
    }

    /** The transaction's connection inside a transaction, else the wrapped one or a new one. */
    public Connection retrieveConnection() {
        // With a dbKey and no transaction this returns a fresh connection on every call, which the
        // caller must close.
        return current != null ? current : given != null ? given : connect();
    }

    public int update(String sql, Object... params) {
        Connection connection = open();
        // The statement is closed by try-with-resources before the finally block releases the
        // connection.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        } finally {
            release(connection);
        }
    }

    /** Runs an INSERT and returns the value the database generated for the first key column. */
    public <T> T insert(String sql, Class<T> keyType, String[] keyColumns, Object... params) {
        Connection connection = open();
        try {
            // Cloned so that upper-casing does not change the caller's array: "id" becomes "ID"
            // when the database stores identifiers upper-case.
            String[] columns = keyColumns.clone();
            if (connection.getMetaData().storesUpperCaseIdentifiers()) {
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = columns[i].toUpperCase();
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(sql, columns)) {
                bind(statement, params);
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // Only the first generated key column is read; for example a numeric key 42
                    // asked for as Long.class comes back as Long 42, and null is returned when no
                    // row was produced.
                    return keys.next() ? convert(keys.getObject(1), keyType) : null;
                }
            }
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        } finally {
            release(connection);
        }
    }

    public <T> T query(String sql, ResultHandler<T> handler, Object... params) {
        Connection connection = open();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                // The result set is closed when handle returns, so the handler must finish reading
                // it inside this call.
                return handler.handle(resultSet);
            }
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        } finally {
            release(connection);
        }
    }

    /** The first row through the row handler, or null when there is none. */
    public <T> T queryFirst(String sql, RowHandler<T> handler, Object... params) {
        // The row handler sees the result set already positioned on the first row and is not
        // called when there is none.
        return query(sql, resultSet -> resultSet.next() ? handler.handle(resultSet) : null, params);
    }

    public void beginTransaction() {
        // Only the outermost begin opens a connection and turns auto-commit off; inner begins just
        // raise depth.
        if (depth == 0) {
            Connection connection = given != null ? given : connect();
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                // current is not set yet, so release closes a newly opened connection but leaves a
                // given one open.
                release(connection);
                throw DataRuntimeExceptionFactory.create(e);
            }
            current = connection;
            rollbackOnly = false;
        }
        depth++;
    }

    public void endTransaction() {
        // An end with no open transaction does nothing, and inner ends only count down: begin,
        // begin, end leaves depth 1, and the next end commits.
        if (depth == 0 || --depth > 0) {
            return;
        }
        Connection connection = current;
        // Cleared before commit so that, even when commit fails, later calls no longer use this
        // connection.
        current = null;
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
            // Restores auto-commit, which matters for a given connection that is used again after
            // the transaction.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        } finally {
            if (connection != given) {
                close(connection);
            }
        }
    }

    /**
     * Same as the LocalTransaction form below, but returns the value that execute gives.
     */
    public Object inTransaction(ValueLocalTransaction tx) throws Exception {
        beginTransaction();
        try {
            return tx.execute();
        } catch (Exception | Error e) {
            // Marks the transaction for rollback and rethrows; in a nested call the outer
            // transaction still rolls back even if its code catches this exception.
            rollbackOnly = true;
            throw e;
        } finally {
            endTransaction();
        }
    }

    public void inTransaction(LocalTransaction tx) throws Exception {
        beginTransaction();
        try {
            tx.execute();
        } catch (Exception | Error e) {
            rollbackOnly = true;
            throw e;
        } finally {
            endTransaction();
        }
    }

    // ---------------------------------------------------------------- internals

    private Connection open() {
        return retrieveConnection();
    }

    private void release(Connection connection) {
        // Closes only connections that are neither the transaction's nor the given one, that is,
        // those opened for a single call.
        if (connection != current && connection != given) {
            close(connection);
        }
    }

    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        }
    }

    private Connection connect() {
        try {
            return dataSource().getConnection();
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        }
    }

    /**
     * Builds the configured DataSource: its class, then each property through its bean setter. A
     * relative databaseName of an embedded Derby database lies under the app home (/config/root).
     */
    @SuppressWarnings("unchecked")
    private synchronized DataSource dataSource() {
        if (dataSource != null) {
            return dataSource;
        }
        String path = "/config/db/" + dbKey;
        Object config = GlobalContext.zget(path);
        // The configuration must be a map with a non-null "class" entry.
        if (!(config instanceof Map) || ((Map<String, Object>) config).get("class") == null) {
            throw DataRuntimeExceptionFactory.create("No DataSource class is configured under " + path);
        }
        Map<String, Object> settings = (Map<String, Object>) config;
        String className = String.valueOf(settings.get("class"));
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Prefers the thread's context class loader and falls back to this class's loader; the
            // class needs a public no-argument constructor.
            Object source = Class.forName(className, true, loader != null ? loader : Manager.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            BeanInfo info = Introspector.getBeanInfo(source.getClass());
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                if ("class".equals(entry.getKey())) {
                    continue;
                }
                Object value = entry.getValue();
                // Only for classes whose name starts with org.apache.derby. is databaseName placed
                // under the app home.
                if ("databaseName".equals(entry.getKey()) && className.startsWith(DERBY_PREFIX) && value != null) {
                    value = derbyPath(String.valueOf(value));
                }
                Method setter = null;
                for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                    if (property.getName().equals(entry.getKey())) {
                        // A property with no setter, or with no descriptor at all, leaves setter
                        // null and is reported below.
                        setter = property.getWriteMethod();
                    }
                }
                if (setter == null) {
                    throw DataRuntimeExceptionFactory.create("The DataSource " + className + " has no property " + entry.getKey());
                }
                // The value is converted to the setter's parameter type, for example the text
                // "1527" for an int property becomes Integer 1527.
                setter.invoke(source, convert(value, setter.getParameterTypes()[0]));
            }
            dataSource = (DataSource) source;
            return dataSource;
        } catch (ReflectiveOperationException | java.beans.IntrospectionException | ClassCastException e) {
            throw DataRuntimeExceptionFactory.create("Cannot set up the DataSource " + className + " of " + path + ": " + e, e);
        }
    }

    private static String derbyPath(String name) {
        String root = GlobalContext.zget("/config/root");
        // Names with a colon or an absolute path stay as they are; with root "apphome", "db/mydb"
        // becomes apphome/db/mydb.
        if (root == null || name.indexOf(':') >= 0 || new File(name).isAbsolute()) {
            return name;
        }
        return new File(root, name).getPath();
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        // A null params array binds nothing; JDBC parameter indexes start at 1.
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value == null) {
                int sqlType;
                try {
                    // setNull needs an SQL type, so the driver is asked; when it cannot tell,
                    // VARCHAR is used.
                    sqlType = statement.getParameterMetaData().getParameterType(i + 1);
                } catch (SQLException e) {
                    sqlType = Types.VARCHAR;
                }
                statement.setNull(i + 1, sqlType);
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date
                    || value instanceof java.sql.Time || value instanceof java.sql.Timestamp)) {
                // A plain java.util.Date is bound as a Timestamp so the time of day is kept; the
                // java.sql subtypes go to setObject.
                statement.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) value).getTime()));
            } else {
                statement.setObject(i + 1, value);
            }
        }
    }

    /** Converts a key or a configured value to the wanted type (numbers, booleans, strings). */
    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        // Numbers are converted by narrowing: for Number.class, 42L gives Integer 42 but
        // 3000000000L stays a Long because it is outside the int range.
        if (value instanceof Number && (type == Number.class || type == Integer.class || type == int.class
                || type == Long.class || type == long.class || type == Short.class || type == short.class)) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class) {
                return (T) Long.valueOf(n.longValue());
            }
            if (type == Short.class || type == short.class) {
                return (T) Short.valueOf(n.shortValue());
            }
            if (type == Number.class && (n.longValue() > Integer.MAX_VALUE || n.longValue() < Integer.MIN_VALUE)) {
                return (T) Long.valueOf(n.longValue());
            }
            return (T) Integer.valueOf(n.intValue());
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        // Other values go through their text: "true" gives Boolean.TRUE, any other text gives
        // false, and unparsable numbers throw NumberFormatException.
        String text = String.valueOf(value);
        if (type == int.class || type == Integer.class) {
            return (T) Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return (T) Long.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return (T) Boolean.valueOf(text);
        }
        if (type == short.class || type == Short.class) {
            return (T) Short.valueOf(text);
        }
        if (type == String.class) {
            return (T) text;
        }
        // Any other target type is rejected; in dataSource() this becomes a DataRuntimeException.
        throw new ClassCastException("Cannot convert " + value + " to " + type.getName());
    }
}
