package com.zoho.cache.cg;

import java.net.URI;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Wraps the pooled Jedis given to setWrappedJedis: the commands RedisWrapper and
 * RedisConnectionPoolHandler use, and close, go to that connection, not to this instance's own.
 */
public class WrappedJedis extends Jedis {

	private Jedis jedis;
	private String ip;
	private Integer connectionId;
	private String poolName;

	public WrappedJedis(String host){
		super(host, Protocol.DEFAULT_PORT);
	}
	public WrappedJedis(String host, int port) {
		super(host, port);
	}

	public WrappedJedis(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	public WrappedJedis(URI uri) {
		super(uri);
	}
	
	public String getPoolName() {
		return poolName;
	}
	public void setPoolName(String poolName){
		this.poolName = poolName;
	}
	
	public void setWrappedJedis(Jedis jedis, String ip) {
		this.jedis = jedis;
		this.ip = ip;
	}
	
	@Override
	public String get(String key) {
		return jedis.get(key);
	}

	@Override
	public long incr(byte[] key) {
		return jedis.incr(key);
	}

	@Override
	public long incrBy(byte[] key, long increment) {
		return jedis.incrBy(key, increment);
	}

	@Override
	public String flushDB() {
		return jedis.flushDB();
	}

	@Override
	public String select(int index) {
		return jedis.select(index);
	}

	@Override
	public void close() {
		try {
			jedis.close();
		} catch (JedisException exc) {
			throw exc;
		}
	}
}
