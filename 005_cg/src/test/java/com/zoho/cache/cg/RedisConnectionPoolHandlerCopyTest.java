package com.zoho.cache.cg;

/**
 * 001_com's pool registry tests, run against 005_cg's own RedisConnectionPoolHandler, which comes
 * first on this module's class path.
 */
public class RedisConnectionPoolHandlerCopyTest extends RedisConnectionPoolHandlerTest {
}
