/*
 * Shared behaviour for a cache client with a primary connection and an optional replica
 * connection, generic over the client wrapper C and the raw command object J. Each command enters
 * through executeWithInstrumentation, which times it as a RedisCall and hands it to execute;
 * execute runs it on the primary and, after a circuit-breaker exception, creates the replica
 * client once and retries there. Implementers hold the state: both clients, their active flags,
 * the replica-initialized flag and the pool provider. initClient must run before commands, because
 * execute never creates the primary client.
 */
package com.zoho.cache.cp;

import com.zoho.cache.core.JedisPoolProvider;
import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.redis.RedisCall;
import com.zoho.instrument.redis.RedisConnectionCall;
import com.zoho.zcp.cb.CircuitBreaker;
import com.zoho.zcp.cb.CircuitBreakerHandledException;
import com.zoho.zcp.cb.CircuitBreakerOpenException;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

public interface RedisInstrumentation<C, J> {

    /**
     * Read once from configuration when the interface is initialized; false when the key is
     * absent.
     */
    public static final boolean IS_INS_REQ_FOR_TRANS_AND_PIPE = Configuration.getBoolean("zcp.enable.instrumentation.transaction.pipeline", false);
    
    String getIp();

    String getPoolName();

    Integer getDbName();

    Integer getConnectionId();

    Logger getLogger();

    /**
     * Returns the raw command object inside a client wrapper; every command runs against this
     * value.
     */
    J unwrap(C client);

    /**
     * Times one operation as a RedisCall. A failure (a JedisException, or the breaker's own
     * exception when no client can take the call) marks the call failed and is rethrown.
     */
    default <R> R executeWithInstrumentation(String methodName, Consumer<RedisCall> keyConsumer, Function<J, R> operation) throws JedisException {
        RedisCall call = RedisCall.getInstance(methodName);
        call.setClusterIp(getIp());
        if (keyConsumer!=null) {
            keyConsumer.accept(call);
        }
        call.start();
        try {
            R returnValue = execute(operation, null);
            call.complete();
            return returnValue;
        } catch (RuntimeException exc) {
            call.complete(exc);
            throw exc;
        }
    }

    /**
     * Same as the function form but for commands without a result; the null function routes
     * execute to the consumer branch.
     */
    default void executeWithInstrumentation(String methodName, Consumer<RedisCall> keyConsumer, Consumer<J> operation) throws JedisException {
        RedisCall call = RedisCall.getInstance(methodName);
        call.setClusterIp(getIp());
        if (keyConsumer!=null) {
            keyConsumer.accept(call);
        }
        call.start();
        try {
            execute(null, operation);
            call.complete();
        } catch (RuntimeException exc) {
            call.complete(exc);
            throw exc;
        }
    }

    /**
     * Only reports the connection id back to the current instrumentation request; with no request
     * on this thread it does nothing, and no client is closed here.
     */
    default void closeConnection() {
        Request req = InstrumentManager.getCurrentRequest();
        if (req!=null) {
            req.connectionReturned(getConnectionId());
        }
    }

    JedisPoolProvider getJedisPoolProvider();
    
    C getPrimaryClient();

    void setPrimaryClient(C client);

    C getReplicaClient();

    void setReplicaClient(C replicaClient);

    boolean isReplicaClientInitialized();

    void setReplicaClientInitialized(boolean isReplicaClientInitialized);
    
    default CircuitBreaker getCircuitBreaker(WrappedJedisPool wrappedJedisPool) {
        return wrappedJedisPool != null ? wrappedJedisPool.getCircuitBreaker() : null;
    }

    /**
     * Creates the primary client; if that fails, tries the replica and swallows the primary
     * failure when a replica client results. Otherwise the primary failure is rethrown with any
     * replica failure attached as suppressed.
     */
    default void initClient() {
        try {
            setPrimaryClient(initClient(getJedisPoolProvider().getPrimaryJedisPool()));
            getLogger().log(Level.FINE, "Primary client created for clusterIp : {0}", getIp());
        } catch (Exception exc) {
            initReplicaClient(exc);
            if(Objects.nonNull(getReplicaClient())) {
                return;
            }
            throw exc;
        }
    }

    /**
     * Returns null for a null pool. The connection is borrowed through the pool's breaker when it
     * has one and timed as a RedisConnectionCall, which records a failure before it is rethrown.
     */
    default C initClient(WrappedJedisPool wrappedJedisPool) {
        if (Objects.nonNull(wrappedJedisPool)) {
            RedisConnectionCall call = RedisConnectionCall.newInstance(wrappedJedisPool.getHost(), getPoolName(), getDbName());
            try {
                CircuitBreaker circuitBreaker = getCircuitBreaker(wrappedJedisPool);
                Jedis jedis;
                call.start();
                jedis = Objects.nonNull(circuitBreaker) ? circuitBreaker.get(wrappedJedisPool::getResource) : wrappedJedisPool.getResource();
                call.complete();
                return wrap(jedis);
            } catch (Exception exc) {
                call.complete(exc);
                throw exc;
            }
        }
        return null;
    }

    C wrap(Jedis jedis);

    boolean isActive(C client);

    void setActive(C client, boolean isActive);

    /**
     * Attempts the replica at most once while the flag stays set: the flag is set in finally, so a
     * failed attempt is not retried. A failure is attached to exc as suppressed rather than
     * thrown.
     */
    default void initReplicaClient(Exception exc) {
        // A replica pool that CacheUtil's health check marked inactive is not used.
        if (!isReplicaClientInitialized() && Objects.nonNull(getJedisPoolProvider().getReplicaJedisPool())
                && getJedisPoolProvider().getReplicaJedisPool().isActive()) {
            // Checked again under the lock so two threads failing together create only one replica
            // client.
            synchronized (this) {
                if (!isReplicaClientInitialized()) {
                    try {
                        setReplicaClient(initClient(getJedisPoolProvider().getReplicaJedisPool()));
                        getLogger().log(Level.FINE, "Replica client created for clusterIp : {0}", getIp());
                    } catch (Exception ignore) {
                        exc.addSuppressed(ignore);
                    } finally {
                        setReplicaClientInitialized(true);
                    }
                }
            }
        }

    }

    // Runs on the primary client; falls back to the replica client when the primary's circuit breaker is open or has failed the call.
    default <R> R execute(Function<J, R> function, Consumer<J> consumer) {
        RuntimeException circuitBreakerException = null;
        try {
            // A null or inactive primary is skipped without error, so the call goes straight to
            // the replica.
            if (Objects.nonNull(getPrimaryClient()) && isActive(getPrimaryClient())) {
                return execute(function, consumer, getJedisPoolProvider().getPrimaryJedisPool().getCircuitBreaker(), unwrap(getPrimaryClient()));
            }
        } catch (CircuitBreakerOpenException | CircuitBreakerHandledException ex) {
            circuitBreakerException = ex;
            // A handled exception takes the primary out of rotation, and its unchecked cause, not
            // the wrapper, becomes the exception to report. For example, a
            // JedisConnectionException wrapped this way marks the primary inactive and is itself
            // rethrown if the replica also fails.
            if (ex instanceof CircuitBreakerHandledException) {
                setActive(getPrimaryClient(), false);
                if (ex.getCause() instanceof RuntimeException) {
                    circuitBreakerException = (RuntimeException) ex.getCause();
                } 
            }
            initReplicaClient(circuitBreakerException);
        } catch (Throwable exc) {
            // Any other failure from the primary is rethrown at once, without trying the replica.
            throw exc;
        }

        if (Objects.nonNull(getReplicaClient()) && isActive(getReplicaClient())) {
            try {
                return execute(function, consumer, getJedisPoolProvider().getReplicaJedisPool().getCircuitBreaker(), unwrap(getReplicaClient()));
            } catch (CircuitBreakerHandledException ex) {
                setActive(getReplicaClient(), false);
                Throwable cause = ex.getCause();
                // After a primary breaker failure the replica's failure is only attached as
                // suppressed; the primary's exception is thrown below.
                if (Objects.nonNull(circuitBreakerException)) {
                    circuitBreakerException.addSuppressed(cause);
                } else {
                    // With no primary failure, the replica's own cause is thrown, or the wrapper
                    // when that cause is checked.
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    } else {
                        throw ex;
                    }
                }
            } catch (Throwable exc) {
                if (Objects.nonNull(circuitBreakerException)) {
                    circuitBreakerException.addSuppressed(exc);
                } else {
                    throw exc;
                }
            }
        }

        if (Objects.nonNull(circuitBreakerException)) {
            throw circuitBreakerException;
        }

        // Reached when neither client is present and active and no breaker exception occurred.
        throw new JedisException("No available clients for clusterIp : " + getIp());
    }

    /**
     * Runs the function when one is given and returns its result; otherwise runs the consumer and
     * returns null. Either path goes through the breaker's get or run when a breaker exists.
     */
    default <R> R execute(Function<J, R> function, Consumer<J> consumer, CircuitBreaker circuitBreaker, J jedisOrUnifiedJedis) {
        if (Objects.nonNull(function)) {
            return Objects.nonNull(circuitBreaker) ? circuitBreaker.get(() -> function.apply(jedisOrUnifiedJedis)) : function.apply(jedisOrUnifiedJedis);
        } 
        if (Objects.nonNull(circuitBreaker)) {
            circuitBreaker.run(() -> { consumer.accept(jedisOrUnifiedJedis); });
        } else {
            consumer.accept(jedisOrUnifiedJedis);
        }
        return null; 
    }  

    /**
     * Key recorders for executeWithInstrumentation; each returns a consumer that sets the key or
     * keys on the call.
     */
    default Consumer<RedisCall> setKey(String key){
        return r -> r.setKey(key);
    }

    default Consumer<RedisCall> setKey(String... keys){
        return r -> r.setKey(keys);
    }
    
    default Consumer<RedisCall> setKey(List<String> keys){
        return r -> r.setKey(keys);
    }
}
