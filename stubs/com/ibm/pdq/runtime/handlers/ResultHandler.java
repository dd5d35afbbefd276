/*
 * Stand-in for the vendor data runtime's result handler type (the runtime cannot be had): turns a
 * whole ResultSet into one result.
 */
package com.ibm.pdq.runtime.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultHandler<T> {

    T handle(ResultSet resultSet) throws SQLException;
}
