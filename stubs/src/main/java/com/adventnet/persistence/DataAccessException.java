package com.adventnet.persistence;

/**
 * Stand-in for the persistence framework's checked exception (com.adventnet.persistence.DataAccessException).
 */
public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
