/*
 * Namespace for brand colours. Both classes have private constructors, so they are never
 * instantiated, and Colors declares no fields.
 */
package com.brand.theme;

/**
 * Brand colours looked up by reflection.
 */
public final class BrandTheme {

    private BrandTheme() {
    }

    /**
     * Background colours per brand, as ARGB ints in fields named "background_color_" followed by
     * the brand id. No brand has one yet, so screens keep their own background.
     */
    public static final class Colors {

        private Colors() {
        }
    }
}
