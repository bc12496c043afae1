package com.xk72.charles.gui.lib;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/** Helpers shared by form panels. */
public final class FormUtils {

    private FormUtils() {
    }

    /** A titled border with a little padding inside it. */
    public static Border createTitledBorder(String title) {
        // The empty border pads the inside by 2 pixels at the top and 4 on the left, bottom and
        // right.
        return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(2, 4, 4, 4));
    }
}
