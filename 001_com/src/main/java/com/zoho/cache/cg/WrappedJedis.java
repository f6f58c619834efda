package com.zoho.cache.cg;

import java.net.URI;

import redis.clients.jedis.Connection;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;

/**
 * Wraps the pooled Jedis given to setWrappedJedis. Built over that Jedis's connection, every
 * command runs on it; select and close go to the pooled Jedis itself, so the pool knows the
 * connection's database and takes it back.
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

	public WrappedJedis(Connection connection) {
		super(connection);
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
	public String select(int index) {
		return jedis.select(index);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
