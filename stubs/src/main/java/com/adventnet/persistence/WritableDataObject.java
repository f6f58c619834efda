/*
 * Keeps added rows per table in insertion order and, separately, as pending operations that
 * DataAccess.update(DataObject) stores; getFirstRow gives null for an unknown table.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the persistence framework's data object (com.adventnet.persistence.WritableDataObject).
 * It records the rows added to it as the operations that DataAccess.update(DataObject) writes;
 * made immutable, it refuses new rows.
 */
public class WritableDataObject implements DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final List<Row> operations = new ArrayList<>();
    private boolean immutable;

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void addRow(Row row) throws DataAccessException {
        if (immutable) {
            throw new DataAccessException("The data object is immutable");
        }
        rows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
        operations.add(row);
    }

    public Row getFirstRow(String tableName) {
        List<Row> tableRows = rows.get(tableName);
        return tableRows == null ? null : tableRows.get(0);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        for (Row row : rows.getOrDefault(tableName, List.of())) {
            if (criteria.matches((table, column) -> tableName.equals(table) ? row.get(column) : null)) {
                return row.get(columnName);
            }
        }
        return null;
    }

    public void clearOperations() {
        operations.clear();
    }

    public void makeImmutable() {
        immutable = true;
    }

    List<Row> getOperations() {
        return operations;
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
