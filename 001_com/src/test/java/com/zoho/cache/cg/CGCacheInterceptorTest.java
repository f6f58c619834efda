/*
 * Drives the interceptor with retrieves and writes and counts in calls how many requests pass
 * through to the stub next interceptor, which is set up before each test. The forms and reports
 * caches are configured once for the class, while GlobalCache is cleared and the interceptor
 * re-chained for each test. The answer field steers the stub: null yields a fresh
 * WritableDataObject, a DataAccessException is thrown, and anything else is returned unchanged.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test plays the host: it configures the interceptor from bean properties and chains it to a
 * next interceptor that answers every request with a new data object, or fails.
 */
class CGCacheInterceptorTest {

    CGCacheInterceptor interceptor = new CGCacheInterceptor();
    /**
     * Starts at zero in each test because JUnit Jupiter creates a new test instance for each test
     * method by default.
     */
    int calls;
    Object answer;

    @BeforeAll
    static void initialize(@TempDir Path dir) throws Exception {
        CacheSetup.initialize(dir, "<cache name='forms' size='10'/><cache name='reports' size='10'/>");
    }

    @BeforeEach
    void chain() throws Exception {
        // Cleared first so that entries cached by an earlier test cannot answer this test's first
        // retrieve and throw off calls.
        GlobalCache.clear();
        interceptor.setBeanConfiguration(bean("forms"));
        interceptor.setNextInterceptor((Next) request -> {
            calls++;
            if (answer instanceof DataAccessException) {
                throw (DataAccessException) answer;
            }
            return answer == null ? new WritableDataObject() : answer;
        });
    }

    /**
     * Defaults for every other method leave process as the single abstract method, so the lambda
     * in chain can stand for a whole PersistenceInterceptor.
     */
    interface Next extends PersistenceInterceptor {
        default void setBeanConfiguration(DataObject beanDO) {
        }
        default void setNextInterceptor(PersistenceInterceptor next) {
        }
        default String getInterceptorName() {
            return "next";
        }
        default void cleanup() {
        }
    }

    static DataObject bean(Object cacheName) throws Exception {
        DataObject beanDO = new WritableDataObject();
        Row row = new Row("BeanProperties");
        row.set("PROPERTY", "cache-name");
        row.set("VALUE", cacheName);
        beanDO.addRow(row);
        return beanDO;
    }

    static SelectQuery query() {
        SelectQuery query = new SelectQueryImpl(new Table("Form"));
        query.addSelectColumn(new Column("Form", "NAME"));
        query.setCriteria(new Criteria(new Column("Form", "ID"), 5L, 0));
        return query;
    }

    Object retrieve(Object... properties) throws Exception {
        return interceptor.process(new RetrievePersistenceRequest(query(), properties(properties)));
    }

    Object write(int operation, Object... properties) throws Exception {
        return interceptor.process(new PersistenceRequest(operation, properties(properties)));
    }

    static Map<Object, Object> properties(Object... keysAndValues) {
        Map<Object, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    @Test
    void retrievesAreCachedUntilAWrite() throws Exception {
        Object first = retrieve();
        assertSame(first, retrieve());
        assertEquals(1, calls);
        assertThrows(DataAccessException.class, () -> ((DataObject) first).addRow(new Row("Form")));

        // Writes 600, 601 and 602 each pass through and clear the segment, so each round adds the
        // write and one retrieve miss: 1 + 3 × 2 = 7.
        for (int operation = 600; operation <= 602; operation++) {
            write(operation);
            retrieve();
            retrieve();
        }
        assertEquals(7, calls);
    }

    @Test
    void requestPropertiesChooseTheSegmentOrSkipTheCache() throws Exception {
        // Only a Boolean false bypasses the cache, so these two retrieves pass through. The String
        // "false" below is an ordinary miss that fills the entry, which gives 3 calls and a hit
        // for both retrieves after it.
        retrieve("EnableCache", false);
        retrieve("EnableCache", false);
        retrieve("EnableCache", "false");
        assertEquals(3, calls);
        assertSame(retrieve(), retrieve("EnableCache", "false"));

        Object report = retrieve("SegmentName", "reports");
        // A write without SegmentName clears only the default forms segment, so the reports entry
        // survives. The write naming reports then clears it, which brings the total to 7 calls.
        write(600);
        assertSame(report, retrieve("SegmentName", "reports"));
        write(600, "SegmentName", "reports");
        retrieve("SegmentName", "reports");
        assertEquals(7, calls);
    }

    @Test
    void aFailingWriteLeavesTheCache() throws Exception {
        Object cached = retrieve();
        DataAccessException failure = new DataAccessException("refused");
        answer = failure;
        // The next interceptor's exception reaches the caller as the same instance, and the failed
        // write leaves the cached result in place.
        assertSame(failure, assertThrows(DataAccessException.class, () -> write(601)));
        answer = null;
        assertSame(cached, retrieve());
    }

    @Test
    void configurationAndRequestFaultsAreDataAccessExceptions() throws Exception {
        // A non-String segment name and a non-DataObject answer both surface as a
        // DataAccessException that wraps a ClassCastException.
        assertInstanceOf(ClassCastException.class,
                assertThrows(DataAccessException.class, () -> retrieve("SegmentName", 5)).getCause());
        answer = "not a data object";
        assertInstanceOf(ClassCastException.class, assertThrows(DataAccessException.class, this::retrieve).getCause());

        // An unconfigured cache name fails during configuration. A bean without cache-name is
        // accepted and fails only when a request is processed.
        assertThrows(DataAccessException.class, () -> new CGCacheInterceptor().setBeanConfiguration(bean("unconfigured")));
        CGCacheInterceptor unnamed = new CGCacheInterceptor();
        unnamed.setBeanConfiguration(new WritableDataObject());
        unnamed.setNextInterceptor(interceptor);
        assertThrows(DataAccessException.class, () -> unnamed.process(new RetrievePersistenceRequest(query(), null)));
    }
}
