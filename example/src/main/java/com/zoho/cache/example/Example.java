/*
 * main runs the demonstrations in a fixed order and prints each result. It first registers the two
 * policies and initializes the library from configuration files copied out of the classpath, and
 * only then looks caches up by name. It goes on to the products and prices caches, the
 * query-result interceptor, and then the two ways of borrowing a Redis connection. Cache versions
 * are read back through RedisWrapper.redisWrapper, so the printed Redis values can be set beside
 * what get returns.
 */
package com.zoho.cache.example;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.zoho.cache.cg.CGCache;
import com.zoho.cache.cg.CGCacheInterceptor;
import com.zoho.cache.cg.CacheConf;
import com.zoho.cache.cg.CacheInitializer;
import com.zoho.cache.cg.CacheKey;
import com.zoho.cache.cg.CacheParams;
import com.zoho.cache.cg.FGRedisInvalidationPolicyHandler;
import com.zoho.cache.cg.InvalidationPolicy;
import com.zoho.cache.cg.InvalidationPolicyHandler;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cg.RedisInvalidationPolicyHandler;
import com.zoho.cache.cg.RedisWrapper;
import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolFactory;
import com.zoho.cache.fg.FGCache;
import com.zoho.cache.fg.FGCacheKey;
import com.zoho.conf.Configuration;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * The library's one short example. It needs a Redis whose address is in the system properties
 * redis-server and redis-port; the README's command starts one. It loads cache-conf.xml with the
 * "redis" and "fg_redis" policies, uses a coarse- and a fine-grained cache versioned in Redis,
 * plays the persistence host for CGCacheInterceptor, borrows a connection from a named pool and
 * from a pool provider, and ends the process (the library's timers would keep it alive).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The root logger is raised to WARNING so that the library's lower-level log lines do not
        // interleave with the printed results.
        Logger.getLogger("").setLevel(Level.WARNING);

        CacheParams cacheParams = new CacheParams();
        cacheParams.setDtdFile(copy("/cache-conf.dtd"));
        cacheParams.setConfFilesPath(Set.of(copy("/cache-conf.xml")));
        cacheParams.setInvalidationPolicies(Set.of(
                policy("redis", new RedisInvalidationPolicyHandler(), RedisWrapper.class.getName()),
                policy("fg_redis", new FGRedisInvalidationPolicyHandler(), null)));
        CacheInitializer.initialize(cacheParams);

        CGCache products = CGCache.getInstance("products");
        // This key names the whole products cache and is built only to read that cache's version
        // number through version().
        CacheKey productsKey = new CacheKey(0, "products");
        products.put("p1", "Pen");
        System.out.println("products: get p1 = " + products.get("p1") + ", version in Redis = " + version(productsKey));
        // The coarse cache has one version for all its entries, so the next get of p1 and the
        // version printed with it show the effect of this single call.
        products.invalidate();
        System.out.println("products: after invalidate, get p1 = " + products.get("p1") + ", version in Redis = " + version(productsKey));
        System.out.println("products: " + CacheConf.getConf("products").getMetrics().getNumbers());

        FGCache<String> prices = FGCache.getInstance("prices");
        prices.put("p1", "10");
        prices.put("p2", "20");
        // Only p1 is invalidated, and the printout sets p1's per-entry version beside p2's, which
        // this call leaves alone.
        prices.invalidate("p1");
        System.out.println("prices: after invalidate p1, get p1 = " + prices.get("p1") + ", get p2 = " + prices.get("p2")
                + ", versions in Redis p1 = " + version(FGCacheKey.getInstance(0, "p1", "prices"))
                + ", p2 = " + version(FGCacheKey.getInstance(0, "p2", "prices")));
        System.out.println("prices: " + CacheConf.getConf("prices").getMetrics().getNumbers());

        queryResultCache();

        // This sets up the pool named example, from which the next line borrows.
        RedisConnectionPoolHandler.initialize("example");
        Jedis pooled = RedisConnectionPoolHandler.getRedisConnection("example");
        try {
            pooled.set("example:greeting", "hello");
            System.out.println("named pool 'example': SET example:greeting = " + pooled.get("example:greeting"));
        } finally {
            // The connection is handed back in finally, so it returns to the pool even when SET or
            // GET throws.
            RedisConnectionPoolHandler.returnRedis(pooled);
        }

        // This is a second route to Redis: a provider built from the same redis-server property,
        // with the port defaulting to 6379 when redis-port is unset. It uses database 0.
        JedisPoolProvider provider = JedisPoolFactory.getJedisPoolProvider("example", JedisPoolBuilder.builder()
                .host(Configuration.getString("redis-server")).port(Configuration.getInteger("redis-port", 6379)).database(0).build());
        // Closing a Jedis taken from a pool through try-with-resources hands it back to that pool.
        try (Jedis jedis = provider.getPrimaryJedisPool().getResource()) {
            System.out.println("pool provider 'example': GET example:greeting = " + jedis.get("example:greeting"));
        }
        System.exit(0);
    }

    /**
     * The persistence host's part: the interceptor is configured from its bean properties and
     * chained to the "database" (DataAccess), which here counts the requests that reach it.
     */
    private static void queryResultCache() throws Exception {
        Row form = new Row("Form");
        form.set("ID", 1L);
        form.set("NAME", "Orders");
        // This stores the single Form row, ID 1 and NAME Orders, that the query below selects.
        DataObject rows = DataAccess.constructDataObject();
        rows.addRow(form);
        DataAccess.update(rows);

        // A one-element array lets the anonymous interceptor below increment a counter that main's
        // local scope can still read, since captured locals must be effectively final.
        int[] reachedDatabase = {0};
        CGCacheInterceptor interceptor = new CGCacheInterceptor();
        Row property = new Row("BeanProperties");
        property.set("PROPERTY", "cache-name");
        property.set("VALUE", "forms");
        DataObject bean = new WritableDataObject();
        bean.addRow(property);
        // The bean property cache-name=forms tells the interceptor which configured cache to use
        // for query results.
        interceptor.setBeanConfiguration(bean);
        interceptor.setNextInterceptor(new PersistenceInterceptor() {
            public Object process(PersistenceRequest request) throws com.adventnet.persistence.DataAccessException {
                reachedDatabase[0]++;
                // Only retrieve requests are answered from DataAccess.get. Any other request is
                // still counted but returns null.
                return request instanceof RetrievePersistenceRequest
                        ? DataAccess.get(((RetrievePersistenceRequest) request).getQuery()) : null;
            }

            public void setBeanConfiguration(DataObject beanDO) {
            }

            public void setNextInterceptor(PersistenceInterceptor next) {
            }

            public String getInterceptorName() {
                return "database";
            }

            public void cleanup() {
            }
        });

        SelectQuery query = new SelectQueryImpl(new Table("Form"));
        query.addSelectColumn(new Column("Form", "NAME"));
        query.setCriteria(new Criteria(new Column("Form", "ID"), 1L, 0));
        // The same query is sent twice. A count of 1 afterwards would show that the second
        // retrieve was answered without calling the next interceptor.
        Object first = interceptor.process(new RetrievePersistenceRequest(query, Map.of()));
        Object second = interceptor.process(new RetrievePersistenceRequest(query, Map.of()));
        System.out.println("forms: one query retrieved twice, the same result both times: " + (first == second)
                + ", requests that reached the database: " + reachedDatabase[0]);
        // This non-retrieve request reaches the next interceptor as well, and the retrieve after
        // it shows by the count whether the earlier cached result was used again.
        interceptor.process(new PersistenceRequest(600, Map.of()));
        interceptor.process(new RetrievePersistenceRequest(query, Map.of()));
        System.out.println("forms: after one write and one more retrieve, requests that reached the database: " + reachedDatabase[0]);
    }

    /**
     * wrapperClassName may be null, as it is for fg_redis.
     */
    private static InvalidationPolicy policy(String name, InvalidationPolicyHandler handler, String wrapperClassName) {
        InvalidationPolicy policy = new InvalidationPolicy();
        policy.setPolicyName(name);
        policy.setHandler(handler);
        policy.setWrapperClassName(wrapperClassName);
        return policy;
    }

    /**
     * FGCacheKey.getInstance results are passed here too, so a fine-grained key is also a CacheKey
     * and its per-entry version is read the same way.
     */
    private static Long version(CacheKey key) {
        return RedisWrapper.redisWrapper.getCacheVersionNum(key);
    }

    /** A resource of the classpath as a file, since CacheParams takes file paths. */
    private static String copy(String resource) throws Exception {
        // The resource name without its leading slash becomes the temporary file's suffix. For
        // example, /cache-conf.xml gives example-, then random digits, then cache-conf.xml, which
        // keeps the .xml ending.
        Path file = Files.createTempFile("example-", resource.substring(1));
        file.toFile().deleteOnExit();
        // A missing resource gives a null stream, and Files.copy then throws.
        try (InputStream in = Example.class.getResourceAsStream(resource)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file.toString();
    }
}
