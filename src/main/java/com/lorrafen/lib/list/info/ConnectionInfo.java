package com.lorrafen.lib.list.info;

/**
 * A named endpoint record: host, name, port and timeout. The room store keeps a controller folder
 * in it: host is the folder's display name, name its address, port the row id and timeout the
 * folder flag.
 */
public class ConnectionInfo {

    private String host;
    private String name;
    private int port;
    private int timeout;

    public ConnectionInfo() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The address a record is looked up by, which is the one held in name.
     */
    public String getAddress() {
        return name;
    }
}
