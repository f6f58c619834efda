package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.SelectQuery;

import java.util.Map;

/**
 * Stand-in for the persistence framework's retrieve request
 * (com.adventnet.persistence.interceptor.RetrievePersistenceRequest): operation 603 with its query.
 */
public class RetrievePersistenceRequest extends PersistenceRequest {

    private final SelectQuery query;

    public RetrievePersistenceRequest(SelectQuery query, Map requestProperty) {
        super(603, requestProperty);
        this.query = query;
    }

    public SelectQuery getQuery() {
        return query;
    }
}
