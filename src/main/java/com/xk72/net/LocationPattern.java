package com.xk72.net;

import java.util.regex.Pattern;

/**
 * A location used as a pattern: a null part matches anything, and the host and port may hold the
 * wildcards * (any run of characters) and ? (any one character).
 */
public class LocationPattern extends Location {

    /**
     * Parses "host[:port]".
     */
    public LocationPattern(String hostAndPort) {
        // Only the host and port are set, so the protocol, path and query match anything.
        super(null, host(hostAndPort), port(hostAndPort), null, null);
    }

    public LocationPattern(String protocol, String host, String port, String path, String query) {
        super(protocol, host, port, path, query);
    }

    private static String host(String hostAndPort) {
        // The last colon splits the host from the port, so "*.local:8080" gives host "*.local" and
        // port "8080". Without a colon, the port is null and matches any port.
        int colon = hostAndPort.lastIndexOf(':');
        return colon != -1 ? hostAndPort.substring(0, colon).trim() : hostAndPort.trim();
    }

    private static String port(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return colon != -1 ? hostAndPort.substring(colon + 1).trim() : null;
    }

    /**
     * Every part must match. A part left null in the pattern places no limit on that part.
     */
    public boolean matches(Location location) {
        return matches(getProtocol(), location.getProtocol()) && matches(getHost(), location.getHost())
                && matches(getPort(), location.getPort()) && matches(getPath(), location.getPath())
                && matches(getQuery(), location.getQuery());
    }

    /**
     * Matches one part case-insensitively; a null pattern matches anything.
     */
    private static boolean matches(String pattern, String value) {
        if (pattern == null) {
            return true;
        }
        // A pattern part that is set never matches a location whose part is null, even when the
        // pattern is "*".
        if (value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Every other character is quoted on its own, so "." and other regex characters
                // match only themselves. For example, "*.lan" becomes ".*" followed by quoted ".",
                // "l", "a", "n".
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // matches() must cover the whole value, so "a*" matches "abc" but "b" does not.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }
}
