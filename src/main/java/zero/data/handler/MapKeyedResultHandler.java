/*
 * Turns a JDBC result set into an insertion-ordered map of rows. Each row is an ordered map from
 * column label to value, and its outer key is read as a string from the configured key column of
 * that same row.
 */
package zero.data.handler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.pdq.runtime.handlers.ResultHandler;

/** Reads every row into a map of column label to value, keyed by the value of one column. */
public class MapKeyedResultHandler implements ResultHandler<Map<String, Map<String, Object>>> {

    private final String keyColumn;

    public MapKeyedResultHandler(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public Map<String, Map<String, Object>> handle(ResultSet resultSet) throws SQLException {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();
        ResultSetMetaData meta = resultSet.getMetaData();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), resultSet.getObject(i));
            }
            // A later row with the same key replaces the earlier row's map but keeps the first
            // row's position, and a SQL NULL key becomes a null map key.
            rows.put(resultSet.getString(keyColumn), row);
        }
        return rows;
    }
}
