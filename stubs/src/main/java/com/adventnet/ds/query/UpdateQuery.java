package com.adventnet.ds.query;

import java.util.Map;

/**
 * Stand-in for the persistence framework's update query (com.adventnet.ds.query.UpdateQuery).
 */
public interface UpdateQuery extends Query {

    /**
     * The value is a plain value or a Column (a column or an operation such as ADD).
     */
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();
}
