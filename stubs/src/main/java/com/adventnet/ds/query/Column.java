package com.adventnet.ds.query;

import java.util.function.BiFunction;

/**
 * Stand-in for the persistence framework's column reference (com.adventnet.ds.query.Column): a
 * table's column, or an operation over a column and a value (Column.createOperation) that the
 * in-memory store of stubs/ evaluates on each updated row.
 */
public class Column {

    private final String tableName;
    private final String columnName;
    private Operation.operationType operation;
    private Object[] operands;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public static Column createOperation(Operation.operationType operation, Object first, Object second) {
        Column column = new Column(null, null);
        column.operation = operation;
        column.operands = new Object[] {first, second};
        return column;
    }

    /**
     * The SQL type of the result (java.sql.Types); the stand-in's sums are always long values.
     */
    public void setType(int type) {
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * The value of this column, or of this operation, where valueOf gives a table's column value.
     */
    public Object evaluate(BiFunction<String, String, Object> valueOf) {
        if (operation == null) {
            return valueOf.apply(tableName, columnName);
        }
        long sum = 0;
        for (Object operand : operands) {
            Object value = operand instanceof Column ? ((Column) operand).evaluate(valueOf) : operand;
            sum += ((Number) value).longValue();
        }
        return sum;
    }

    @Override
    public String toString() {
        return operation == null ? tableName + "." + columnName : "(" + operands[0] + " " + operation + " " + operands[1] + ")";
    }
}
