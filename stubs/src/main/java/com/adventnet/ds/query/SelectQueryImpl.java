package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQueryImpl).
 * The in-memory store of stubs/ returns the matching rows whole; the select columns only tell
 * queries apart.
 */
public class SelectQueryImpl extends QueryImpl implements SelectQuery {

    private final List<Column> selectColumns = new ArrayList<>();

    public SelectQueryImpl(Table table) {
        super(table.getTableName());
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " " + super.toString();
    }
}
