/*
 * Declares what an SQL generator provides: lists of SQL statements for creating, indexing,
 * deleting and resetting a schema per Type, loading and resetting fixture data, writing dumps, and
 * collecting log messages. ResetTransaction shows the intended call order: getExistingTables, then
 * getInstalledTypes, then getSqlDelete(types) with addLog after each statement, and finally
 * sync(data).
 */
package zero.resource.backends.sql;

import java.io.File;
import java.util.List;

import zero.data.Manager;
import zero.resource.Type;
import zero.resource.tasks.FailureListener;

public interface Generator {

  /**
   * Called by ResetTransaction with its own Manager, after the delete statements have run in the
   * same transaction.
   */
  public void                sync(Manager data) throws Exception;
  public void                sync() throws Exception;
  public File                getFixtureFile(String fixtureFilename);
  public void                loadTypeData(String typename, List<String> fixtures);
  public void                loadTypeData(String typename, List<String> fixtures, boolean failEarly);
  public void                loadData(List<String> fixtures);
  public void                resetData(List<String> fixtures) throws Exception;
  public void                resetData(Manager data, List<String> fixtures) throws Exception;
  public void                loadInitialData();
  public void                resetInitialData() throws Exception;
    
  public List<String>        getSqlAll();
  public List<String>        getSqlReset();
  public List<String>        getSqlCreate();
  
  public List<String>        getSqlIndexes();
  public List<String>        getSqlIndex(Type type);
  
  public String              getSqlTypeCreate(Type type);
  
  public List<String>        getSqlDelete();
  
  public List<String>        getSqlDeleteIndexes();
    
  /**
   * ResetTransaction feeds this the table names returned by getExistingTables.
   */
  public List<Type>          getInstalledTypes(List<String> table_names);
    
  public void                addLog(String message);
    
  public void                dumpData(String filename, String content);
  public void                dumpData(File file, String content);
  public void                dumpData(File file);  
    
  public List<String>        getLogs();
  
  public FailureListener     getFailureHandler();
  
  /**
   * ResetTransaction runs each returned statement in order and skips only failing statements that
   * begin with DROP.
   */
  public List<String>        getSqlDelete(List<Type> types);  
  public List<String>        getSqlDeleteIndexes(List<Type> filteredTypes);
  public List<String>        getExistingTables(java.sql.Connection connection);
  
}
