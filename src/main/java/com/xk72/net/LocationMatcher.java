package com.xk72.net;

import java.util.Collection;

/**
 * A boolean wrapper around LocationPatterns.findMatching.
 */
public final class LocationMatcher {

    private LocationMatcher() {
    }

    /**
     * True when any of the patterns matches the location; null patterns match nothing.
     */
    public static boolean matches(Location location, Collection<? extends LocationPattern> patterns) {
        // Every pattern is tested even after one has matched.
        return !LocationPatterns.findMatching(location, patterns).isEmpty();
    }
}
