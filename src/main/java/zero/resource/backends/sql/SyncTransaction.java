/*
 * Creates database tables for each registered model type that has no table yet, inside a local
 * transaction. execute takes a connection from the Manager and asks the Generator which tables
 * exist. For each missing table it runs the generated CREATE statement, then any extra index
 * statements, then loads initial data. Executed SQL goes into the shared logs list, and the whole
 * list is written to the logger only after every type is processed.
 */
package zero.resource.backends.sql;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.resource.Type;
import zero.resource.TypeCollection;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Strings;
import zero.resource.utils.Truth;

public class SyncTransaction extends LocalTransaction { 

    private Logger logger;
    private Manager data;
    private Generator generator;
    /**
     * Collects text for each executed statement; the caller supplies it, so any entries already
     * present are also logged at the end of execute.
     */
    private List<String> logs;

    public SyncTransaction(Manager data, Generator generator, Logger logger, List<String> logs) {
        this.data = data;
        this.generator = generator;
        this.logger = logger;
        this.logs = logs;
    }


    public void execute() throws Exception {

        Connection tx = this.data.retrieveConnection();
        
        List<String> tables = this.generator.getExistingTables(tx);

        List<Type> types_list = TypeCollection.list();
        logger.info(Messages.___2("FOUND_MODELS", types_list.size()));

        for (Type tt : types_list) {

            // Table names are compared in uppercase with a case-sensitive contains, so a match
            // needs the existing name to be listed in uppercase.
            String raw_table = tt.getDbTable().toUpperCase();

            if (!tables.contains(raw_table)) {

                List<String> index_list = this.generator.getSqlIndex(tt);

                String sql = this.generator.getSqlTypeCreate(tt);
                Statement statement = null;
                try {
                    statement = tx.createStatement();
                    statement.executeUpdate(sql);
                    statement.close();

                    logs.add(Messages.___2("SQL_FOR_MODEL", tt.getTypeName(), raw_table, Strings.padLines(sql, "\n", 4)));

                    if (Truth.check(index_list)) {
                      for (String stmt : index_list) {

                          // sql is reassigned so that, on failure, the catch block logs and tests
                          // the statement that actually failed rather than the CREATE.
                          sql = stmt;
                          statement = tx.createStatement();
                          statement.executeUpdate(sql);
                          statement.close();

                          logs.add(Messages.___2("SQL_OTHER_FOR_MODEL", tt.getTypeName(), stmt));
                      }
                    }
                } catch (DataRuntimeException | java.sql.SQLException e) {
                    // A failing statement that begins with DROP is swallowed and processing
                    // continues to the data load; any other SQL failure is logged and rethrown,
                    // which ends the loop.
                    if (!sql.trim().startsWith("DROP")) {
                        logger.severe(Messages.___2("SQL_FOR_MODEL_FAILED", tt.getTypeName(), raw_table, Strings.padLines(sql, "\n", 4)));
                        throw(e);
                    }
                } catch (ValidationException e) {
                    logger.severe(Messages.___2("VALIDATION_FAILED", tt.getTypeName()));
                    throw(e);
                } finally {
                    // Closes a statement left open when executeUpdate threw; on the normal path it
                    // was already closed, and JDBC treats a repeat close as a no-op.
                    if (statement != null) {
                        statement.close();
                    }
                }

                // Reached only for tables created in this pass, so existing tables never get
                // initial data reloaded here.
                this.generator.loadTypeData(tt.getTypeName(), Arrays.asList("initial_data.json"));

            } else {
                
                logger.info(Messages.___2("MODEL_ALREADY_CREATED", tt.getTypeName(), tt.getDbTable()));
            }
        }

        for (String log : logs) {
            logger.info(log);
        }
    }

}
