package com.vmware.vcac.platform.rest.client;

import java.util.concurrent.TimeUnit;

/**
 * Timeouts of outgoing HTTP connections.
 */
public class ConnectionConfiguration {

    private static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int DEFAULT_SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60);

    private final int connectTimeoutInMillis;
    private final int socketTimeoutInMillis;

    /**
     * @param connectTimeoutInMillis how long to wait for a connection, also from the connection pool
     * @param socketTimeoutInMillis  how long to wait for data
     */
    public ConnectionConfiguration(int connectTimeoutInMillis, int socketTimeoutInMillis) {
        this.connectTimeoutInMillis = connectTimeoutInMillis;
        this.socketTimeoutInMillis = socketTimeoutInMillis;
    }

    /**
     * @return 30 seconds to connect, 60 seconds to wait for data
     */
    public static ConnectionConfiguration defaultConfiguration() {
        return new ConnectionConfiguration(DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
    }

    public int getConnectTimeoutInMillis() {
        return connectTimeoutInMillis;
    }

    public int getSocketTimeoutInMillis() {
        return socketTimeoutInMillis;
    }
}
