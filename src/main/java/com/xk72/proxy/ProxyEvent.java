/*
 * Holds the state of one proxied transaction as handlers fill it in: the target host, port and
 * protocol, the parts of the request line, timings, the request header, the response status, any
 * failure and free-form attributes. getPortOrDefault, getFile and setFile derive values from the
 * stored parts, and toString assembles them into the session line. markRecorded is the only
 * synchronized member, a once-only flag; the attribute map has no locking.
 */
package com.xk72.proxy;

import com.xk72.proxy.server.ProxyServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One transaction: the request, its timings, the response status and any failure. Its toString
 * is the session line.
 */
public class ProxyEvent {

    private String host;
    /**
     * -1 means no port was given, so the default applies and URLs leave the port out.
     */
    private int port = -1;
    /**
     * Starts at 80 to go with the http protocol default; setProtocol does not change it, so the
     * two are set separately.
     */
    private int defaultPort = 80;
    private String protocol = "http";
    private String method;
    private String protocolVersion;
    private String path;
    private String query;
    private Date startTime;
    private InetAddress clientAddress;
    private long dnsDuration;
    private long connectDuration;
    private long sslDuration;
    private boolean keptAlive;
    private Fields requestHeader;
    private int requestHeaderSize;
    private int status;
    private Throwable exception;
    private boolean recorded;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public ProxyEvent(ProxyServer proxyServer) {
    }

    /**
     * Makes this event part of the outer event's transaction, from the same client.
     */
    public void initWithTransaction(ProxyEvent outer) {
        // Only the client address is taken from the outer event; host, port and timings stay as
        // they are.
        this.clientAddress = outer.getClientAddress();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getPortOrDefault() {
        // With port -1 and defaultPort 443 this gives 443; with port 8443 it gives 8443.
        return port != -1 ? port : defaultPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * The path and query as they stand on a request line.
     */
    public String getFile() {
        return (path != null ? path : "") + (query != null ? "?" + query : "");
    }

    public void setFile(String file) {
        // Splits at the first '?'. "/a?b?c" gives path "/a" and query "b?c". "/a" gives a null
        // query. "/a?" gives an empty query, which getFile turns back into "/a?".
        int q = file.indexOf('?');
        this.path = q == -1 ? file : file.substring(0, q);
        this.query = q == -1 ? null : file.substring(q + 1);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(InetAddress clientAddress) {
        this.clientAddress = clientAddress;
    }

    public long getDnsDuration() {
        return dnsDuration;
    }

    public void setDnsDuration(long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public long getSslDuration() {
        return sslDuration;
    }

    public void setSslDuration(long sslDuration) {
        this.sslDuration = sslDuration;
    }

    public boolean isKeptAlive() {
        return keptAlive;
    }

    public void setKeptAlive(boolean keptAlive) {
        this.keptAlive = keptAlive;
    }

    public Fields getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Fields requestHeader) {
        this.requestHeader = requestHeader;
    }

    public void setRequestHeaderSize(int requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
    }

    /**
     * The response status, or 0 before a response has begun.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Marks the event as recorded in the session; true when it was already.
     */
    public synchronized boolean markRecorded() {
        // This test-and-set runs under the lock, so if two threads race only one of them sees
        // false and records the event.
        boolean was = recorded;
        recorded = true;
        return was;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public void addToListAttribute(String name, Object value) {
        // The cast assumes that any value stored under this name is a List; the list is created on
        // first use.
        List<Object> list = (List<Object>) attributes.get(name);
        if (list == null) {
            list = new ArrayList<Object>();
            attributes.put(name, list);
        }
        list.add(value);
    }

    /**
     * The session line: METHOD URL STATUS, or FAILED and the exception, then each note in brackets.
     */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        line.append(method).append(' ');
        // A CONNECT line shows host:port, always with a port, since the default fills in when none
        // was given.
        if ("CONNECT".equals(method)) {
            line.append(host).append(':').append(getPortOrDefault());
        } else {
            line.append(protocol).append("://").append(host).append(port != -1 ? ":" + port : "").append(getFile());
        }
        // A recorded exception takes the place of the status, which is 0 if no response began.
        line.append(' ').append(exception != null ? "FAILED " + exception : String.valueOf(status));
        // Notes are read as a list from this attribute, in the form addToListAttribute builds.
        List<?> notes = (List<?>) attributes.get("com.xk72.charles.NOTES");
        if (notes != null) {
            for (int i = 0; i < notes.size(); i++) {
                line.append(" [").append(notes.get(i)).append(']');
            }
        }
        return line.toString();
    }
}
