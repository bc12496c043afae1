package com.xk72.net;

/**
 * A URL split into protocol, host, port, path and query. Any part may be null; the port is kept
 * as text.
 */
public class Location {

    /**
     * Every field may be null. toString leaves out a null part together with its separator.
     */
    private String protocol;
    private String host;
    private String port;
    private String path;
    private String query;

    public Location() {
    }

    /**
     * A port of -1 means none.
     */
    public Location(String protocol, String host, int port) {
        this(protocol, host, port != -1 ? Integer.toString(port) : null, null, null);
    }

    public Location(String protocol, String host, String port, String path, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return (protocol != null ? protocol + "://" : "") + (host != null ? host : "") + (port != null ? ":" + port : "")
                + (path != null ? path : "") + (query != null ? "?" + query : "");
    }
}
