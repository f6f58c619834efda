package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's table reference (com.adventnet.ds.query.Table), used by
 * the in-memory store of stubs/ (see com.adventnet.persistence.DataAccess).
 */
public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
