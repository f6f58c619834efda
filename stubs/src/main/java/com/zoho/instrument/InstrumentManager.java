package com.zoho.instrument;

/**
 * Stand-in for the instrumentation agent's entry point (com.zoho.instrument.InstrumentManager):
 * holds the request that the current thread serves, if any.
 */
public final class InstrumentManager {

    private static final ThreadLocal<Request> CURRENT_REQUEST = new ThreadLocal<>();

    private InstrumentManager() {
    }

    public static Request getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /**
     * Null ends the thread's request.
     */
    public static void setCurrentRequest(Request request) {
        CURRENT_REQUEST.set(request);
    }
}
