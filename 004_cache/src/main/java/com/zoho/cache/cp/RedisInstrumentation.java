package com.zoho.cache.cp;

import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.redis.RedisCall;

import java.util.List;
import java.util.function.Consumer;

import redis.clients.jedis.exceptions.JedisException;

public interface RedisInstrumentation {
    /**
     * Read once when the interface is initialized. Defaults to false.
     */
    boolean IS_INS_REQ_FOR_TRANS_AND_PIPE = Configuration.getBoolean("zcp.enable.instrumentation.transaction.pipeline","false");
    String getIp();
    Integer getConnectionId();

    /**
     * The key consumer runs before start(), so key setup is not timed. Only a JedisException is
     * recorded through complete(exc). Other exceptions propagate without complete being called.
     */
    default <T> T executeWithInstrumentation(String methodName, Consumer<RedisCall> keyConsumer, RedisOperation<T> operation) throws JedisException {
        RedisCall call = RedisCall.getInstance(methodName);
        call.setClusterIp(this.getIp());
        if(keyConsumer != null){
            keyConsumer.accept(call);
        }
        call.start();
        T returnValue;
        try {
            returnValue = operation.execute();
            call.complete();
        } catch (JedisException exc) {
            call.complete(exc);
            throw exc;
        }
        return returnValue;
    }

    default void executeWithInstrumentation(String methodName, Consumer<RedisCall> keyConsumer, VoidRedisOperation operation) throws JedisException {
        RedisCall call = RedisCall.getInstance(methodName);
        call.setClusterIp(this.getIp());
        if(keyConsumer != null){
            keyConsumer.accept(call);
        }
        call.start();
        try {
            operation.execute();
            call.complete();
        } catch (JedisException exc) {
            call.complete(exc);
            throw exc;
        }
    }

    /**
     * Reports the returned connection to the current instrumented request. Does nothing when no
     * request is active.
     */
    default void closeConnection(){
    	Request req = InstrumentManager.getCurrentRequest();
    	if(req != null) {
    		req.connectionReturned(this.getConnectionId());
    	}
    }

    @FunctionalInterface
    interface RedisOperation<T> {
        T execute() throws JedisException;
    }

    @FunctionalInterface
    interface VoidRedisOperation {
        void execute() throws JedisException;
    }

    /**
     * The key is applied only when executeWithInstrumentation invokes the returned consumer.
     */
    default Consumer<RedisCall> setKey(String key){
        return r -> r.setKey(key);
    }

    default Consumer<RedisCall> setKey(String...keys){
        return r -> r.setKey(keys);
    }

    default Consumer<RedisCall> setKey(List<String> keys){
        return r -> r.setKey(keys);
    }
}
