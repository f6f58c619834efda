/*
 * Records update columns in set order; its text decides query equality.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the persistence framework's update query (com.adventnet.ds.query.UpdateQueryImpl).
 */
public class UpdateQueryImpl extends QueryImpl implements UpdateQuery {

    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        super(tableName);
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    @Override
    public String toString() {
        return "SET " + updateColumns + " " + super.toString();
    }
}
