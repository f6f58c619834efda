/*
 * Carries the settings of one connection from a chained Builder into a JedisBuilder. Each Builder
 * method stores one value and returns the same Builder, so calls can be chained; build() then
 * copies every field through the private constructor. Later changes to a Builder leave
 * JedisBuilders already built unchanged, but the SSL factory and parameters objects are shared by
 * reference, not copied.
 */
package com.zoho.cache.cp;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

/**
 * Settings of one unpooled connection, set only through Builder; there are no setters after
 * build(). JedisFactory reads them to open the connection.
 */
public class JedisBuilder {

    private String host;
    private int port;

    private int timeout;

    private boolean auth;

    private int database;

    private boolean ssl;
    private SSLSocketFactory sslSocketFactory;
    private SSLParameters sslParameters;

    /**
     * Private, so Builder.build() is the only way to create an instance.
     */
    private JedisBuilder(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.timeout = builder.timeout;
        this.auth = builder.auth;
        this.database = builder.database;
        this.ssl = builder.ssl;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.sslParameters = builder.sslParameters;
    }

    /**
     * Each call gives a new Builder with timeout 2000 and database 1; every other field starts at
     * null, 0 or false.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * host and port have no defaults: null and 0 unless set.
         */
        private String host;
        private int port;

        /**
         * In milliseconds, for connecting and for each socket read or write; as JedisPoolBuilder's
         * soTimeout, it defaults to 2000.
         */
        private int timeout = 2000;

        /**
         * False unless set; the builder holds only this flag, with no user name or password.
         */
        private boolean auth;

        /**
         * As in JedisPoolBuilder, the database index defaults to 1.
         */
        private int database = 1;

        /**
         * False unless set; sslSocketFactory and sslParameters stay null unless set, whatever this
         * flag says.
         */
        private boolean ssl;
        private SSLSocketFactory sslSocketFactory;
        private SSLParameters sslParameters;

        /**
         * Private, so builder() is the only way to get a Builder.
         */
        private Builder() {}

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder auth(boolean auth) {
            this.auth = auth;
            return this;
        }

        public Builder database(int database) {
            this.database = database;
            return this;
        }

        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder sslParameters(SSLParameters sslParameters) {
            this.sslParameters = sslParameters;
            return this;
        }

        /**
         * Nothing is checked here: a Builder with no host or port set builds a JedisBuilder with a
         * null host and port 0.
         */
        public JedisBuilder build() {
            return new JedisBuilder(this);
        }
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public int timeout() {
        return timeout;
    }

    public boolean auth() {
        return auth;
    }

    public int database() {
        return database;
    }

    public boolean ssl() {
        return ssl;
    }

    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    public SSLParameters sslParameters() {
        return sslParameters;
    }
}
