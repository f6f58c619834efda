/*
 * Tests that CacheUtil attaches, replaces and marks replica pools according to cluster info served
 * by stub nodes. The BeforeAll hook starts the nodes, writes the cluster info and registers five
 * pools that differ in their replica settings. The tests then poll through getResource until the
 * scheduler has acted, since they cannot trigger it directly. A handler on CacheUtil's logger
 * collects the names of pools that a run skips or finds disabled, which is the only way to observe
 * runs that attach no replica.
 */
package com.zoho.cache.cg;

import com.zoho.cache.core.ReadOnlyPreference;
import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.ReplicaPoolConfig;
import com.zoho.cache.cp.WrappedJedis;
import com.zoho.cache.cp.WrappedJedisPool;
import com.zoho.cache.stub.ClusterInfoNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Replica discovery and health through CacheUtil's own scheduler, whose first run comes 60 s after
 * the class loads and the next 60 s later. Node i stands at 127.0.0.i, all on one port, over the
 * same real Redis; nodes 1 to 3 hold the same cluster info, node 4 none.
 */
class ReplicaPoolTest {

    private static final String REDIS_HOST = System.getProperty("redis-server");
    private static final int REDIS_PORT = Integer.getInteger("redis-port");
    private static final List<ClusterInfoNode> NODES = new ArrayList<>();
    private static final Logger CACHE_UTIL_LOGGER = Logger.getLogger(CacheUtil.class.getName());
    /**
     * Written by the log handler on whichever thread logs and read by the test thread, hence a
     * concurrent set.
     */
    private static final Set<String> SKIPPED_POOLS = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void startNodesAndPools() throws Exception {
        // Records the pools that a run skips.
        CACHE_UTIL_LOGGER.setLevel(Level.FINE);
        CACHE_UTIL_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Matches on the message text and takes the pool name from the last log parameter,
                // so it depends on CacheUtil logging skipped and disabled pools with the name
                // last.
                if (record.getMessage().contains("skipped") || record.getMessage().contains("disabled")) {
                    Object[] parameters = record.getParameters();
                    SKIPPED_POOLS.add((String) parameters[parameters.length - 1]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Port 0 lets the first node pick a free port; each later node reuses that port on its own
        // loopback address.
        int port = 0;
        for (int i = 1; i <= 4; i++) {
            ClusterInfoNode node = new ClusterInfoNode("127.0.0." + i, port, REDIS_HOST, REDIS_PORT);
            port = node.getPort();
            NODES.add(node);
        }
        setClusterInfo("127.0.0.1");
        // Node 3 reports 120 s of lag, beyond the 60 s limit set below, so the replica pool that
        // points at node 3 is expected to be inactive.
        node(3).setLagSeconds(120);
        // Healthy and lagging share this config, so the only difference between them is the lag of
        // the node their replica sits on.
        ReplicaPoolConfig breaker = new ReplicaPoolConfig.Builder().setCircuitBreakerEnabled(true).setMaxReplicaLagSeconds(60).build();
        // The first pool loads CacheUtil, which starts its scheduler.
        createPool("healthy", 1, breaker);
        createPool("lagging", 2, breaker);
        createPool("moved", 3, null);
        createPool("missing", 4, null);
        createPool("disabled", 1, new ReplicaPoolConfig.Builder().setReplicaEnabled(false).build());
    }

    @AfterAll
    static void stopNodes() throws Exception {
        for (ClusterInfoNode node : NODES) {
            node.close();
        }
    }

    @Test
    void replicaPoolsFollowClusterInfoAndLag() throws Exception {
        await(() -> replica("healthy") != null && replica("lagging") != null && replica("moved") != null);
        assertEquals("127.0.0.2", replica("healthy").getHost());
        assertTrue(replica("healthy").isActive());
        // chain.secslave comes before chain.slave
        assertEquals("127.0.0.3", replica("lagging").getHost());
        // Node 3's lag is over the limit, so this pool exists but is inactive.
        assertFalse(replica("lagging").isActive());
        WrappedJedisPool movedFrom = replica("moved");
        assertEquals("127.0.0.1", movedFrom.getHost());

        // Swaps the lags and moves node 3's slave to node 2. The next run should deactivate
        // healthy's replica, reactivate lagging's, and replace moved's replica pool.
        node(2).setLagSeconds(120);
        node(3).setLagSeconds(0);
        setClusterInfo("127.0.0.2");
        await(() -> !replica("healthy").isActive() && replica("lagging").isActive() && replica("moved") != movedFrom);
        assertEquals("127.0.0.2", replica("moved").getHost());
        // The replaced replica pool is closed rather than kept beside the new one.
        assertTrue(movedFrom.getPool().isClosed());

        // Written to database 1 of the single real Redis behind every node.
        try (Jedis redis = new Jedis(REDIS_HOST, REDIS_PORT)) {
            redis.select(1);
            redis.set("replica-test", "served");
        }
        // With node 3, the primary of moved, stopped, the test expects a read through moved to
        // still return the value written above.
        node(3).close();
        try (Jedis jedis = CacheUtil.getResource("moved")) {
            assertEquals("served", jedis.get("replica-test"));
        }
    }

    @Test
    void noReplicaPoolWithoutClusterInfoOrWhenDisabled() throws Exception {
        // A missing replica is only visible through the log, so the test waits until both names
        // have been logged as skipped or disabled.
        await(() -> SKIPPED_POOLS.containsAll(List.of("missing", "disabled")));
        assertNull(replica("missing"));
        assertNull(replica("disabled"));
    }

    private static ClusterInfoNode node(int i) {
        return NODES.get(i - 1);
    }

    /**
     * Node 4 holds no cluster info.
     */
    private static void setClusterInfo(String movedReplica) {
        // Keys are node addresses, and each chain gives that node's slave and secslave; only node
        // 3's slave changes between calls.
        String clusterInfo = "{\"127.0.0.1\": {\"chain\": {\"slave\": \"127.0.0.2\"}},"
                + " \"127.0.0.2\": {\"chain\": {\"slave\": \"127.0.0.4\", \"secslave\": \"127.0.0.3\"}},"
                + " \"127.0.0.3\": {\"chain\": {\"slave\": \"" + movedReplica + "\", \"secslave\": \"\"}}}";
        for (int i = 1; i <= 3; i++) {
            node(i).setClusterInfo(clusterInfo);
        }
    }

    private static void createPool(String poolName, int node, ReplicaPoolConfig replicaPoolConfig) throws Exception {
        // Each pool targets one stub node by its loopback address and the shared port, with
        // MASTER_READ and the given replica config, which may be null.
        CacheUtil.createPoolMappings(poolName, JedisPoolBuilder.builder().host("127.0.0." + node).port(node(node).getPort())
                .readOnlyPreference(ReadOnlyPreference.MASTER_READ).replicaPoolConfig(replicaPoolConfig));
    }

    private static WrappedJedisPool replica(String poolName) {
        // Reads the replica through a borrowed connection's provider, so every poll also takes and
        // returns one primary connection.
        try (WrappedJedis jedis = (WrappedJedis) CacheUtil.getResource(poolName)) {
            return jedis.getJedisPoolProvider().getReplicaJedisPool();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 s covers the first scheduler run, 60 s after class load; the wait after the cluster
        // info change depends on the next run, 60 s after that.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(100);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "CacheUtil's scheduler did not get there in time");
            Thread.sleep(500);
        }
    }
}
