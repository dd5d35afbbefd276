package zero.resource.tasks;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import zero.util.UTF8FileWriter;

public class TaskBase {

  /**
   * Each task starts with a non-silent listener that sets exit code 1 on failure.
   */
  protected FailureListener failureHandler = new CliFailureListener();
  
  //----------------------------------------------------------------------
  /**
   * Writes out the given list of statements followed by ';\n' to the given
   * Writer and then closes the writer when complete. Statements ending in
   * '/' get no ';'.
   * 
   * @param out The Writer into which to output the statements
   * 
   * @throws IOException if anything goes wrong.
   * 
   */
  public void output (List<String> statements, Writer out) throws IOException {
    for (String statement : statements) {
      String newline = "\n";
      String suffix = ";";
      // Example: "CREATE TABLE t" is written as "CREATE TABLE t;\n", while a block ending in "/"
      // gets no ";".
      if (statement.trim().endsWith("/")) {
        suffix = "";
      }
      out.write(statement + suffix + newline);
    }
    // The writer is closed here, so callers cannot write after this call.
    out.close();
  }

  
  //----------------------------------------------------------------------
  /**
   * Writes out the given list of statements followed by ';\n' to the given
   * File and then closes the writer when complete
   * 
   * @param outFile The File into which to output the statements
   * 
   * @throws IOException if anything goes wrong.
   * 
   */
  public void output (List<String> statements, File outFile) throws IOException {
    OutputStreamWriter out = null;
    try {
      out = new UTF8FileWriter(outFile);
      output(statements, out);
    } finally {
      // The finally block also closes the writer when output throws before its own close. Closing
      // an already closed stream has no effect under the Closeable contract.
      if (out != null) out.close();
    }
  }

  
}
