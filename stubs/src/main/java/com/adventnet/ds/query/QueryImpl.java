package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in part of the persistence framework's queries: what SelectQueryImpl and UpdateQueryImpl
 * share.
 */
abstract class QueryImpl implements Query {

    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    QueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /**
     * Queries that read as the same text are equal, so a query built again finds a result cached
     * for the first.
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + tableName + " " + joins + " WHERE " + criteria;
    }
}
