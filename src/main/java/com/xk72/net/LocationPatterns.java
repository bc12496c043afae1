package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers over collections of patterns.
 */
public final class LocationPatterns {

    private LocationPatterns() {
    }

    /**
     * Returns the patterns that match the location, in their order; none when patterns is null.
     */
    public static <T extends LocationPattern> List<T> findMatching(Location location, Collection<T> patterns) {
        // A new list is always returned, empty when nothing matches, so callers may change it.
        List<T> matching = new ArrayList<T>();
        if (patterns != null) {
            // The patterns are tested in iteration order, and that order is kept in the result.
            for (Iterator<T> i = patterns.iterator(); i.hasNext();) {
                T pattern = i.next();
                if (pattern.matches(location)) {
                    matching.add(pattern);
                }
            }
        }
        return matching;
    }
}
