/*
 * Empties the schema and rebuilds it as one local transaction. It finds which tables exist on the
 * Manager's connection, maps them to installed Types, runs the delete SQL for those types, and
 * then calls sync on the same Manager.
 */
package zero.resource.backends.sql;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.util.List;

import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.resource.Type;
import zero.resource.utils.Messages;
import zero.resource.utils.Strings;

public class ResetTransaction extends LocalTransaction {
  private Generator generator;
  private Manager data;
  private List<String> fixtures;
  
  public ResetTransaction(Manager data, Generator generator, List<String> fixtures) {
    this.data = data;
    this.generator = generator;
    this.fixtures = fixtures;
  }

  public void execute() throws Exception {
    
    List<String> existingTables = generator.getExistingTables(data.retrieveConnection());
    List<Type> types = generator.getInstalledTypes(existingTables);
    List<String> statements = generator.getSqlDelete(types);
    
    // Each statement is logged only after it succeeds.
    for (String statement : statements) {
      try {
        data.update(statement);
        generator.addLog(Messages.___2("EXECUTED_SQL", Strings.padLines(statement, "\n", 4)));
      } catch (DataRuntimeException e) {
        // A failing statement whose trimmed text starts with DROP is skipped. Any other failure is
        // rethrown, which stops the loop before sync runs.
        if (statement.trim().startsWith("DROP")) {
          continue;
        } else {
          throw e;
        }
      }
    }
    
    generator.sync(data);
  }
  
}
