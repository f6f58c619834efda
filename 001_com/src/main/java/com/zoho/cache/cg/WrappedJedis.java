package com.zoho.cache.cg;

import java.net.URI;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Subclass whose close goes to the separate Jedis given to setWrappedJedis, not to this instance's
 * own connection.
 */
public class WrappedJedis extends Jedis {

	private Jedis jedis;
	private String ip;
	private Integer connectionId;
	private String poolName;

	public WrappedJedis(String host){
		super(host);
	}
	public WrappedJedis(String host, int port) {
		super(host, port);
	}

	public WrappedJedis(String host, int port, int timeout) {
		super(host, port, timeout);
	}

	public WrappedJedis(JedisShardInfo shardInfo) {
		super(shardInfo);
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
	public void close() {
		try {
			jedis.close();
		} catch (JedisException exc) {
			throw exc;
		}
	}
}
