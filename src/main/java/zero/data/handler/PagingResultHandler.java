package zero.data.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

/**
 * Reads a window of rows: skips the first start rows, then keeps count rows (all of them when
 * count is -1), each built by the row handler.
 */
public class PagingResultHandler<T> implements ResultHandler<Iterator<T>> {

    private final int start;
    private final int count;
    private final RowHandler<T> rowHandler;

    public PagingResultHandler(Integer start, Integer count, RowHandler<T> rowHandler) {
        this.start = start;
        this.count = count;
        this.rowHandler = rowHandler;
    }

    public Iterator<T> handle(ResultSet resultSet) throws SQLException {
        List<T> rows = new ArrayList<T>();
        for (int i = 0; resultSet.next(); i++) {
            if (count != -1 && rows.size() >= count) {
                break;
            }
            if (i >= start) {
                rows.add(rowHandler.handle(resultSet));
            }
        }
        return rows.iterator();
    }
}
