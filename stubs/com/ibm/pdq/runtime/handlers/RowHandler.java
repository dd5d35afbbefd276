/*
 * Stand-in for the vendor data runtime's row handler type (the runtime cannot be had): turns the
 * current row of a ResultSet into one object.
 */
package com.ibm.pdq.runtime.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowHandler<T> {

    T handle(ResultSet resultSet) throws SQLException;
}
