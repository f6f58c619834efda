package com.zoho.cache.util;

import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Commands of the cluster-info Redis module, sent with Jedis.sendCommand. CLUSTERINFO_GETALL answers
 * the cluster info of every cluster IP as one JSON text; CLUSTERINFO_GET answers one value, named
 * by its path arguments (for example "props", "fos", "synctime").
 */
public enum ModuleCommand implements ProtocolCommand {
    CLUSTERINFO_GETALL("CLUSTERINFO.GETALL"),
    CLUSTERINFO_GET("CLUSTERINFO.GET");

    private final byte[] raw;

    ModuleCommand(String command) {
        this.raw = SafeEncoder.encode(command);
    }

    @Override
    public byte[] getRaw() {
        return raw;
    }
}
