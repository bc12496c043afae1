package com.xk72.charles.gui;

/**
 * Stand-in: no licence key scheme ships with this code, so register accepts no name and key and
 * the program always stays unregistered (the shareware notice and its wait stay).
 */
public final class Licence {

    /**
     * The class has only static members and is never instantiated.
     */
    private Licence() {
    }

    /** Always refuses: there is no key scheme to check against. */
    public static boolean register(String name, String key) {
        return false;
    }

    /**
     * Always false, matching register, which refuses every name and key.
     */
    public static boolean isRegistered() {
        return false;
    }

    /** Null, as nothing is ever registered. */
    public static String getRegisteredName() {
        return null;
    }

    /** Nothing to forget: the program is never registered. */
    public static void unregister() {
    }
}
