package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's select query (com.adventnet.ds.query.SelectQuery).
 */
public interface SelectQuery extends Query {

    void addSelectColumn(Column column);
}
