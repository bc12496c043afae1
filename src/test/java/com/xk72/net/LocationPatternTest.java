package com.xk72.net;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LocationPatternTest {

    @Test
    public void wildcardsAndMissingPartsMatch() {
        Location location = new Location("https", "www.Example.test", 443);
        assertTrue(new LocationPattern("*.example.test:443").matches(location));
        assertTrue(new LocationPattern("www.example.tes?").matches(location));
        assertFalse(new LocationPattern("example.test").matches(location));
        assertFalse(new LocationPattern("www.example.test:44").matches(location));
        assertFalse(new LocationPattern("http", "*", null, null, null).matches(location));
        assertFalse(new LocationPattern("*:443").matches(new Location("https", "a.test", -1)));
    }

    @Test
    public void findMatchingKeepsOrderAndNullMatchesNothing() {
        LocationPattern a = new LocationPattern("*:443");
        LocationPattern b = new LocationPattern("other.test");
        LocationPattern c = new LocationPattern("a.test");
        List<LocationPattern> patterns = Arrays.asList(a, b, c);
        Location location = new Location("https", "a.test", 443);
        assertEquals(Arrays.asList(a, c), LocationPatterns.findMatching(location, patterns));
        assertTrue(LocationMatcher.matches(location, patterns));
        assertFalse(LocationMatcher.matches(location, null));
    }
}
