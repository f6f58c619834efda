package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's column operations (com.adventnet.ds.query.Operation):
 * the addition that Column.createOperation builds.
 */
public class Operation {

    public enum operationType {
        ADD
    }
}
