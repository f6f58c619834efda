package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

/**
 * Stand-in for the persistence framework's data object (com.adventnet.persistence.DataObject): rows
 * of one or more tables. WritableDataObject is the stand-in's one implementation.
 */
public interface DataObject {

    boolean isEmpty();

    void addRow(Row row) throws DataAccessException;

    /**
     * The first row of the table, or null when it has none.
     */
    Row getFirstRow(String tableName);

    /**
     * The column's value in the first row of the table that meets the criteria, or null.
     */
    Object getValue(String tableName, String columnName, Criteria criteria);
}
