package com.xk72.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A header block: a first line and named fields in their order. Names compare case-insensitively.
 */
public class Fields {

    protected String firstLine;
    /**
     * Each entry is {name, value}. Entries stay in the order they were added, and duplicate names
     * are allowed.
     */
    protected final List<String[]> fields = new ArrayList<String[]>();

    public String getFirstLine() {
        return firstLine;
    }

    /**
     * Returns the value of the first field with this name, or null.
     */
    public String getField(String name) {
        // When a name appears more than once, the first value wins.
        for (int i = 0; i < fields.size(); i++) {
            String[] field = fields.get(i);
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    public void addField(String name, String value) {
        // This appends even when the name already exists; it never replaces a field.
        fields.add(new String[] { name, value });
    }

    /**
     * Removes every field with this name.
     */
    public void removeField(String name) {
        // Walking backwards means a removal never shifts an entry that is still to be visited.
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i)[0].equalsIgnoreCase(name)) {
                fields.remove(i);
            }
        }
    }
}
