/*
 * Read preference whose presence makes a pool builder read-only.
 */
package com.zoho.cache.core;

public enum ReadOnlyPreference {
    MASTER_READ
}
