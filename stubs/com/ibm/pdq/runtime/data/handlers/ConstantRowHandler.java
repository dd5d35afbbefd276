/*
 * Stand-in for the vendor data runtime's constant row handler (the runtime cannot be had): returns
 * the row's first column as the given class (used for COUNT queries).
 */
package com.ibm.pdq.runtime.data.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.ibm.pdq.runtime.handlers.RowHandler;

public class ConstantRowHandler<T> implements RowHandler<T> {

    private final Class<T> type;

    public ConstantRowHandler(Class<T> type) {
        this.type = type;
    }

    public T handle(ResultSet resultSet) throws SQLException {
        return resultSet.getObject(1, type);
    }
}
