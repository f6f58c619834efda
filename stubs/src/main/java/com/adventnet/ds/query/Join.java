package com.adventnet.ds.query;

import java.util.Arrays;

/**
 * Stand-in for the persistence framework's join (com.adventnet.ds.query.Join): rows of the base
 * table and of the referenced table whose given columns are equal. The in-memory store of stubs/
 * applies every join as an inner join.
 */
public class Join {

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    @Override
    public String toString() {
        return "JOIN " + referencedTableName + " ON " + baseTableName + Arrays.toString(baseTableColumns) + " = " + referencedTableName + Arrays.toString(referencedTableColumns);
    }
}
