package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the persistence framework's row (com.adventnet.persistence.Row): one table's
 * column values, kept by the in-memory store of stubs/ (see DataAccess).
 */
public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    Row(Row row) {
        this(row.tableName);
        values.putAll(row.values);
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
