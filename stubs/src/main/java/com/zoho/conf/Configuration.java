/*
 * Every value comes from Java system properties; getInteger throws NumberFormatException on a
 * non-numeric value.
 */
package com.zoho.conf;

/**
 * Stand-in for the host platform's configuration service (com.zoho.conf.Configuration). The values
 * are read from the Java system properties, e.g. -Dredis-server=127.0.0.1 -Dredis-port=6379.
 */
public final class Configuration {

    private Configuration() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static int getInteger(String key, int defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Boolean.parseBoolean(getString(key, defaultValue).trim());
    }
}
