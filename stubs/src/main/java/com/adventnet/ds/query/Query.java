package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in part of the persistence framework's queries: the table, joins and criteria that
 * SelectQuery and UpdateQuery share and the in-memory store of stubs/ applies.
 */
public interface Query {

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    String getTableName();

    List<Join> getJoins();

    Criteria getCriteria();
}
