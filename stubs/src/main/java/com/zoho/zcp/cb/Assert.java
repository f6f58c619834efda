package com.zoho.zcp.cb;

/**
 * Stand-in for the circuit breaker library's argument check (com.zoho.zcp.cb.Assert).
 */
public final class Assert {

    private Assert() {
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
