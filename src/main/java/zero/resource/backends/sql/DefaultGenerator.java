/*
 * Builds SQL DDL for the registered resource types, runs schema sync and reset transactions, loads
 * JSON fixture files into types and dumps type data back to JSON. SQL is assembled from
 * TypeCollection.list(), with one create, index or index-drop entry per distinct upper-cased table
 * name, and getSqlReset() orders drops before creates and indexes. sync and resetData hand a
 * SyncTransaction or ResetTransaction, built around this generator, to Manager.inTransaction. On a
 * DataRuntimeException they log a diagnosis taken from the GlobalContext config and rethrow it.
 * Fixture loading and the sync transaction both append to one shared log list that callers read
 * through getLogs().
 */
package zero.resource.backends.sql;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.context.GlobalContext;
import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.data.handler.MapKeyedResultHandler;
import zero.data.internal.DataRuntimeExceptionFactory;
import zero.json.Json;
import zero.resource.Member;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.resource.exceptions.DataParseException;
import zero.resource.exceptions.DataStreamException;
import zero.resource.exceptions.ValidationException;
import zero.resource.fields.Field;
import zero.resource.tasks.FailureListener;
import zero.resource.utils.Function;
import zero.resource.utils.Lists;
import zero.resource.utils.Messages;
import zero.resource.utils.Strings;
import zero.util.MapFactory;
import zero.util.UTF8FileReader;
import zero.util.UTF8FileWriter;

import static java.util.Arrays.asList;
import static java.util.logging.Level.FINER;
import static zero.resource.utils.Strings.getLineSeperator;
import static zero.resource.utils.Strings.sanitizeDirectory;
import static zero.resource.utils.Truth.check;

/**
 * Holds the application home used to find fixtures, the listener run when fixture loading fails,
 * and the shared message log.
 */
public class DefaultGenerator implements Generator {

    static final String CLASS_NAME = DefaultGenerator.class.getCanonicalName();
    /**
     * The logger is bound to the "zero.resource.messages" resource bundle, so the Messages keys
     * logged below are resolved there.
     */
    static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
    
    /**
     * getLogs() returns this list itself, not a copy, so callers see every later addition from
     * loadTypeData, addLog and the SyncTransaction it is passed to.
     */
    final List<String> logs;
    /**
     * Root searched for app/models/fixtures before the dependency roots; see getFixtureFile.
     */
    File appHome;
    /**
     * Run by loadTypeData when a DataRuntimeException stops fixture loading.
     */
    FailureListener failureListener;

    public DefaultGenerator(File appHome, FailureListener failureHandler) {
        this.logs = new ArrayList<>();
        this.appHome = appHome;
        this.failureListener = failureHandler;
    }

    @Override
    public List<String> getLogs() {
        return logs;
    }

    @Override
    public void sync(Manager data) throws Exception {     
        final String METHOD_NAME = "sync";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, data);
        }

        try {
            SyncTransaction sync = new SyncTransaction(data, this, logger, logs);
            data.inTransaction(sync);
        }
        catch(SQLException e) {
            logger.severe(Messages.__("DB_METADATA_FAILED"));
            throw e;
        }
        catch(DataRuntimeException e) {
            // If dbKey is absent, the path built below becomes "/config/db/null" by string
            // concatenation, and that lookup is expected to yield no config.
            String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
            String dbKeyPath = "/config/db/" + dbKey;
            Map<String, Object> config = (Map<String, Object>) GlobalContext.zget(dbKeyPath);
            // The first two branches together cover every case where config is null, so the else
            // branch only runs with a non-null config, which isEmbeddedDerby needs.
            if(config == null && dbKey == null) {
                logger.severe(Messages.___2("DBKEY_NULL", "/config/resource/dbKey"));
            }
            else if(config == null && dbKey != null) {
                logger.severe(Messages.___2("CONFIG_NULL", dbKeyPath));
            }
            else {
                // extractConfig puts one config entry on each line, and padLines indents those
                // lines by 8 for the log message.
                logger.severe(Messages.___2("MANAGER_CREATE_FAILED", Strings.padLines(extractConfig(config), getLineSeperator(), 8)));
                if (isEmbeddedDerby(config)) {
                    logger.severe(Messages.___2("DEFAULT_CONFIG_ERROR", "model sync"));
                }
            }
            throw e;
        }
        catch(ValidationException e) {
            // The exception maps each field name to its list of errors, and the log prints each
            // field followed by its errors.
            for(Map.Entry<String,List<String>> fieldErrors : e.getMessages().entrySet()) {
                String fieldName = fieldErrors.getKey();
                logger.severe(Messages.___2("FIELD", fieldName));
                for(String error : fieldErrors.getValue()) {
                    logger.severe(Messages.___2("ERROR", error));
                }
            }
            throw e;
        }
    }
 
    @Override
    public void sync() throws Exception {
        final String METHOD_NAME = "sync";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        logDatabase();
        Connection connection = SqlCollection.getRequestConnection();
        boolean shouldClose = null == connection;
        Manager data = SqlCollection.getData();
        if (null != data) {
            try {
                sync(data);
            }
            finally {
                if (null != connection && shouldClose) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        DataRuntimeException ex = DataRuntimeExceptionFactory.create(e);
                        throw ex;
                    }
                }
            }
        }
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * Compares only the "class" entry. Callers pass a non-null map, because config.get would throw
     * on null.
     */
    boolean isEmbeddedDerby(Map<String, Object> config) {
        return "org.apache.derby.jdbc.EmbeddedDataSource".equals(config.get("class"));
    }

    /**
     * Map equality means the config must have exactly these three entries with these values, so
     * any extra key makes it count as non-default.
     */
    private boolean isDefaultDatabase(Map<String, Object> config) {
        Map<String, Object> defaultConfig = MapFactory.create(new Object[]{"class", "org.apache.derby.jdbc.EmbeddedDataSource",
            "databaseName", "db/resource", "createDatabase", "create"});
        return config.equals(defaultConfig);
    }

    /**
     * Only logs at info level, and only when the configured database matches the built-in default.
     * An absent config is ignored.
     */
    void logDatabase() {
        String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
        String dbKeyPath = "/config/db/" + dbKey;
        Map<String, Object> config = (Map<String, Object>) GlobalContext.zget(dbKeyPath);
        if (null != config && isDefaultDatabase(config)) {
            logger.info(Messages.___2("DEFAULT_CONFIG", config.get("databaseName")));
        }
    }

    /**
     * Turns the map's toString form into one entry per line. For example, {a=1, b=2} becomes
     * "a=1", a line separator, then "b=2". Braces or ", " inside values are rewritten too.
     */
    String extractConfig(Map<String, Object> config) {
        String data;
        if(null != config) {
        	data = config.toString();
        	data = data.replace("{", "");
        	data = data.replace("}", "");
        	data = data.replace(", ", getLineSeperator());
        } else {
        	data = "null";
        }
        
        return data;
    }

    @Override
    public File getFixtureFile(String fixtureName) {
        File file = new File(fixtureName);

        if (!file.isFile()) {
            File appFixtureFile = new File(appHome.getPath() + "/app/models/fixtures/" + fixtureName);
            if (!appFixtureFile.isFile()) {
                // Reset to null so that the check after the loop can tell whether any dependency
                // root matched.
                file = null;

                List<String> dependencies = (List<String>) GlobalContext.zget("/config/dependencies");

                for(String dependency : dependencies) {
                    String dependency_root = (String) GlobalContext.zget("/config/dependencies/" + dependency);
                    File potentialFile = new File(dependency_root + "/app/models/fixtures/" + fixtureName);
                    if(potentialFile.isFile()) {
                        file = potentialFile;
                        break;
                    }
                }

                if(null == file) {
                    throw new DataParseException(Messages.___2("FIXTURE_PARSE_ERROR", fixtureName, "Could not find file"));
                }
            } else {
                file = appFixtureFile;
            }
        }
        return file;
    }

    @Override
    public void loadTypeData(String typeName, List<String> fixtures, boolean failEarly) {
        final String METHOD_NAME = "loadTypeData";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, fixtures, failEarly});
        }
        try {
            for (String fixture : fixtures) {
                File fixture_file = null;
                try {
                    fixture_file = getFixtureFile(fixture);
                }
                catch(DataParseException e) {
                    if (failEarly) {
                        // exception failed file not found,
                        // rethrow exception if we fail early
                        throw e;
                    }
                }

                // Only null when the file could not be found and failEarly is false, so the
                // fixture is skipped.
                if ( fixture_file != null) {
                   
                    logs.add("File -> " + fixture_file.getAbsolutePath());
    
                    try (UTF8FileReader reader = new UTF8FileReader(fixture_file)) {
                        List<Map<String, Object>> json = (List<Map<String ,Object>>) Json.decode(reader);
                        for (Map<String, Object> row : json) {
                            // A null typeName loads every row. Otherwise rows are kept only when
                            // their "type" value equals typeName exactly, so case matters.
                            if (null != typeName) {
                                if (!row.get("type").equals(typeName)) {
                                    continue;
                                }
                            }
                            // The type is looked up from the row's own "type" value, so with no
                            // filter each row goes to its own type.
                            Type type = TypeCollection.retrieve(row.get("type").toString());
                            Map<String, Object> values = (Map<String, Object>) row.get("fields");
                            // Each row creates one member through the type, and a log line with
                            // the values is recorded after each successful create.
                            type.create(values);
                            logs.add(Messages.___2("CREATED_TYPE_DATA", type.getTypeName(), values));
                        }
                    } catch(IOException e) {
                        throw new DataParseException(Messages.___2("FIXTURE_PARSE_ERROR", fixture_file.getAbsolutePath(), e.getLocalizedMessage()), e);
                    }
                }
            } 
        }
        catch(DataRuntimeException e) {
            logger.info(e.getLocalizedMessage());
            failureListener.run();
        }
        
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }
    @Override
    public void loadTypeData(String typeName, List<String> fixtures) {
        final String METHOD_NAME = "loadTypeData";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{typeName, fixtures});
        }
        loadTypeData(typeName, fixtures, false);
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void loadData(List<String> fixtures) {
        final String METHOD_NAME = "loadData";
        logDatabase();
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, fixtures);
        }

        loadTypeData(null, fixtures, true);

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    /**
     * Runs the transaction and, on a DataRuntimeException, logs the same config diagnosis as sync
     * with the "model reset" label before rethrowing.
     */
    private void execute(Manager data, LocalTransaction tx) throws Exception {
        final String METHOD_NAME = "execute";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{data, tx});
        }
        try {
            data.inTransaction(tx);
        }
        catch(DataRuntimeException e) {
            String dbKey = (String) GlobalContext.zget("/config/resource/dbKey");
            String dbKeyPath = "/config/db/" + dbKey;
            Map<String, Object> config = (Map<String, Object>) GlobalContext.zget(dbKeyPath);
            if(config == null && dbKey == null) {
                logger.severe(Messages.___2("DBKEY_NULL", "/config/resource/dbKey"));
            }
            else if(config == null && dbKey != null) {
                logger.severe(Messages.___2("CONFIG_NULL", dbKeyPath));
            }
            else {
                logger.severe(Messages.___2("MANAGER_CREATE_FAILED", Strings.padLines(extractConfig(config), getLineSeperator(), 8)));
                if(isEmbeddedDerby(config)) {
                    logger.severe(Messages.___2("DEFAULT_CONFIG_ERROR", "model reset"));
                }
            }
            throw e;
        }
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void resetData(Manager data, List<String> fixtures) throws Exception {
        final String METHOD_NAME = "resetData";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{data, fixtures});
        }

        ResetTransaction reset = new ResetTransaction(data, this, fixtures);
        execute(data, reset);
 
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void resetData(List<String> fixtures) throws Exception {
        final String METHOD_NAME = "resetData";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, fixtures);
        }
        Connection connection = SqlCollection.getRequestConnection();
        boolean shouldClose = null == connection;
        Manager data = SqlCollection.getData();
        if (null != data) {
            try {
                resetData(data, fixtures);
            }
            finally {
                if (null != connection && shouldClose) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        DataRuntimeException ex = DataRuntimeExceptionFactory.create(e);
                        throw ex;
                    }
                }
            }
        }
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void loadInitialData() {
        final String METHOD_NAME = "loadInitialData";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, appHome);
        }
        loadData(asList("initial_data.json"));
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public void resetInitialData() throws Exception {
        final String METHOD_NAME = "resetInitialData";
        logDatabase();
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        resetData(asList("initial_data.json"));

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public List<String> getSqlAll() {
        final String METHOD_NAME = "getSqlAll";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<String> result = new ArrayList<>();
        result.addAll(DefaultGroovyMethods.plus(getSqlCreate(), getSqlIndexes()));

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlReset() {
        final String METHOD_NAME = "getSqlReset";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<String> result = new ArrayList<>();
        result.addAll(DefaultGroovyMethods.plus(DefaultGroovyMethods.plus(getSqlDelete(), getSqlCreate()), getSqlIndexes()));

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlCreate() {
        final String METHOD_NAME = "getSqlCreate";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Map<String, String> statements = new LinkedHashMap<>();
        for( Type type : TypeCollection.list() ) {
            String raw_table_name = type.getDbTable().toUpperCase();
            if (!statements.containsKey(raw_table_name)) {
                statements.put(raw_table_name, getSqlTypeCreate(type));
            }
        }
        List<String> result = DefaultGroovyMethods.asList(statements.values());

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlIndexes() {
        final String METHOD_NAME = "getSqlIndexes";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Map<String, List<String>> statements = new LinkedHashMap<>();
        for( Type type : TypeCollection.list() ) {
            String raw_table_name = type.getDbTable().toUpperCase();
            if (!statements.containsKey(raw_table_name)) {
                List<String> statement = getSqlIndex(type);
                if (check(statement)) {
                    statements.put(raw_table_name, statement);
                }
            }
        }
        List<String> result = (List) DefaultGroovyMethods.flatten(DefaultGroovyMethods.asList(statements.values()));

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlIndex(Type type) {
        final String METHOD_NAME = "getSqlIndex";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<String> result = Database.getDatabase().getAutoIncrementSql(type);
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public String getSqlTypeCreate(Type type) {
        final String METHOD_NAME = "getSqlTypeCreate";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<String> table_output = new ArrayList<>(20);
        List<String> meta_fields = Type.getMetaFields();

        for (String field_name : type.getFields().keySet()) {
            Field field_spec = type.getField(field_name);
            // Meta fields are skipped here because the next loop appends them, and including them
            // would list each one twice.
            if (!meta_fields.contains(field_name)) {
                List<String> field_output = new ArrayList<>(3);
                field_output.add(field_spec.column_name);
                field_output.add(field_spec.dbType());
                if(field_spec.required) {
                    field_output.add("NOT NULL");
                }
                table_output.add(DefaultGroovyMethods.join(field_output, " "));
            }
        }

        // meta fields always go last and are never nullable
        for (String field_name : meta_fields) {
            // Every type is expected to define each meta field, since field_spec is dereferenced
            // without a null check.
            Field field_spec = type.getField(field_name);

            String field = DefaultGroovyMethods.join(asList(field_spec.column_name, field_spec.dbType(), "NOT NULL"), " ");

            table_output.add(field);
        }

        List<String> full_statement = new ArrayList<>();
        full_statement.add("CREATE TABLE " + type.getDbTable() +" (");

        for (int i = 0; i < table_output.size(); i++) {
            String line = table_output.get(i);
            // Every column line but the last gets a comma. With three lines, the first two end in
            // "," and the third ends bare before ")".
            String line_end = (i < table_output.size() - 1) ? "," : "";
            full_statement.add("    "+ line + line_end);
        }

        full_statement.add(")");

        String result = DefaultGroovyMethods.join(full_statement, getLineSeperator());

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlDelete(List<Type> types) {
        final String METHOD_NAME = "getSqlDelete";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, types);
        }

        List<String> result = getSqlDeleteIndexes(types);
        for (Type type : types) {
            String raw_table_name = type.getDbTable();
            result.add("DROP TABLE " + raw_table_name);
        }

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlDelete() {
        final String METHOD_NAME = "getSqlDelete";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<Type> types = TypeCollection.list();
        List<String> result = getSqlDelete(types);
        
        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlDeleteIndexes() {
        final String METHOD_NAME = "getSqlDelete";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<Type> types = TypeCollection.list();
        List<String> result = getSqlDeleteIndexes(types);

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<String> getSqlDeleteIndexes(List<Type> types) {
        final String METHOD_NAME = "getSqlDeleteIndexes";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        Map<String, List<String>> statements = new LinkedHashMap<>();
        for (Type type : types) {
            String rawTableName = type.getDbTable().toUpperCase();
            if (!statements.containsKey(rawTableName)) {
                List<String> statement = Database.getDatabase().getAutoIncrementDropSql(type);
                if (check(statement)) {
                    statements.put(rawTableName, statement);
                }
            }
        }
        List<String> result = (List) DefaultGroovyMethods.flatten(DefaultGroovyMethods.asList(statements.values()));

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public List<Type> getInstalledTypes(List<String> tables) {
        final String METHOD_NAME = "getInstalledTypes";
        if (logger.isLoggable(FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }

        List<Type> result = new ArrayList<>();
        for (Type type : TypeCollection.list()) {
            if (tables.contains(type.getDbTable().toUpperCase())) {
                result.add(type);
            }
        }

        if (logger.isLoggable(FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    @Override
    public void addLog(String message) {
        logs.add(message);
    }

    @Override
    public void dumpData(String prefixValue, String directory) {

        List<Type> types = TypeCollection.list();

        File dir = new File(directory);
        // The folder is created, parents included, only when it is missing, and a failed mkdirs
        // aborts with a DataStreamException.
        if(!dir.exists()) {
            boolean created = dir.mkdirs();
            if(!created) {
                throw new DataStreamException("Folder failed to create -> " + dir.getAbsolutePath());
            }
        }
        Map<Type,File> files = new HashMap<>(types.size());
        for(Type type : types) {
            File file = new File(sanitizeDirectory(directory) + prefixValue + "_" + type.getTypeName() + ".json");                
            if(file.exists()) {
                throw new DataStreamException("File already exists -> " + file.getAbsolutePath());
            }
            files.put(type, file);
        }

        for(Type type : types) {
            List<Map<String, Object>> results = createRootObject();
            buildJsonResults(type, results);
            File file = files.get(type);
            if(results.size() > 0) {
                writeToJson(results, file);
            }
        }
    }

    @Override
    public void dumpData(File file, String filter) {
        List<Map<String, Object>> results = createRootObject();
        Type type = TypeCollection.retrieve(filter);
        buildJsonResults(type, results);
        writeToJson(results, file);
    }

    @Override
    public void dumpData(File file) {
        List<Map<String, Object>> results = createRootObject();
        List<Type> types = TypeCollection.list();

        for(Type type: types) {
            buildJsonResults(type, results);            
        }

        writeToJson(results, file);
    }

    /**
     * Hook that supplies the list rows are collected into, so a subclass can use a different list.
     */
    protected List<Map<String, Object>> createRootObject() {
        return new ArrayList<>();
    }

    /**
     * Each member becomes {"type": typeName, "fields": member}, the same row shape loadTypeData
     * reads, so a dump can be loaded back as a fixture.
     */
    protected void buildJsonResults(Type type, List<Map<String,Object>> results) {
        for(Member member : type.list()) {
            Map<String, Object> result = new LinkedHashMap<>(2);
            result.put("type", type.getTypeName());
            result.put("fields", member);
            results.add(result);
        }
    }

    /**
     * Every listed failure is only logged at severe level, so callers are not told when the write
     * fails.
     */
    protected void writeToJson(List<Map<String,Object>> results, File file) {
        try (OutputStreamWriter writer = new UTF8FileWriter(file)) {
            Json.encode(results, writer, true);
            writer.close();
        } catch(IOException e) {
            logger.severe(e.getLocalizedMessage());            
        } catch (IllegalArgumentException e) {
            logger.severe(e.getLocalizedMessage());            
        } catch (IllegalAccessException e) {
            logger.severe(e.getLocalizedMessage());            
        } catch (IntrospectionException e) {
            logger.severe(e.getLocalizedMessage());            
        } catch (InvocationTargetException e) {
            logger.severe(e.getLocalizedMessage());
        }
    }

    @Override
    public FailureListener getFailureHandler() {
        return failureListener;
    }

    @Override
    public List<String> getExistingTables(Connection connection) {
        try {
            ResultSet tables_result_set = connection.getMetaData().getTables(null, null, null, null);
            List<String> tables = new ArrayList<>(new MapKeyedResultHandler("TABLE_NAME").handle(tables_result_set).keySet());
            tables = Lists.collect(tables, new Function<String,String>() {
                @Override
                public String apply(String from) {
                    return from.toUpperCase();
                }
            });
            return tables;
        } catch (SQLException e) {
            throw DataRuntimeExceptionFactory.create(e);
        }
    }
}
