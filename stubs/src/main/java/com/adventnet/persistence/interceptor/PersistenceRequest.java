package com.adventnet.persistence.interceptor;

import java.util.Map;

/**
 * Stand-in for the request the persistence framework hands its interceptors
 * (com.adventnet.persistence.interceptor.PersistenceRequest): an operation code and the request
 * properties.
 */
public class PersistenceRequest {

    private final int operationType;
    private final Map requestProperty;

    public PersistenceRequest(int operationType, Map requestProperty) {
        this.operationType = operationType;
        this.requestProperty = requestProperty;
    }

    public int getOperationType() {
        return operationType;
    }

    public Map getRequestProperty() {
        return requestProperty;
    }
}
