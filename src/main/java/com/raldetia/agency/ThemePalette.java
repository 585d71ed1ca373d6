/*
 * Derives a light or dark UI palette from a mode string and a custom accent color. Neutral colors
 * are fixed for each theme. The colors derived from the accent are checked with the WCAG
 * relative-luminance contrast ratio and replaced by fixed fallbacks when they are under 4.5:1.
 */
package com.raldetia.agency;

final class ThemePalette {
    final String mode;
    final boolean dark;
    final int background, surface, ink, muted, soft, border, input, track, primary, accent;

    private ThemePalette(String requestedMode, int customAccent) {
        mode = valid(requestedMode);
        dark = mode.equals("dark");
        background = dark ? 0xFF101A2B : 0xFFFFFFFF;
        surface = dark ? 0xFF1B293D : 0xFFFFFFFF;
        ink = dark ? 0xFFEEF2FB : 0xFF13233B;
        muted = dark ? 0xFFAAB8CE : 0xFF64738B;
        soft = dark ? 0xFF293D62 : 0xFFEDF1FC;
        border = dark ? 0xFF35435B : 0xFFE6EAF2;
        input = dark ? 0xFF142035 : 0xFFF6F8FC;
        track = dark ? 0xFF35435B : 0xFFE8EDF6;
        // primary keeps the accent only if white reaches 4.5:1 against it, and otherwise it uses
        // 0xFF13233B.
        primary = contrast(customAccent, 0xFFFFFFFF) >= 4.5d ? customAccent : 0xFF13233B;
        // Dark mode first lightens the accent by mixing in 55% white, so black 0xFF000000 becomes
        // 0xFF8C8C8C (0.55 × 255 = 140.25, rounded to 140).
        int base = dark ? mix(customAccent, 0xFFFFFFFF, .55f) : customAccent;
        // If the candidate is under 4.5:1 against soft, the accent falls back to a fixed color for
        // the theme.
        accent = contrast(base, soft) >= 4.5d ? base : (dark ? 0xFFE1EBFF : 0xFF193778);
    }

    static ThemePalette create(String requestedMode, int customAccent) {
        return new ThemePalette(requestedMode, customAccent);
    }

    static String valid(String requestedMode) {
        return "dark".equals(requestedMode) ? "dark" : "light";
    }

    int category(int branded) {
        // In dark mode the branded color gets a 10% weight over surface, and light mode returns it
        // unchanged.
        return dark ? mix(surface, branded, .10f) : branded;
    }

    /**
     * Blends each RGB channel linearly and ignores both alphas, so the result is always opaque.
     */
    static int mix(int first, int second, float secondWeight) {
        float firstWeight = 1f - secondWeight;
        int red = Math.round(((first >> 16) & 255) * firstWeight + ((second >> 16) & 255) * secondWeight);
        int green = Math.round(((first >> 8) & 255) * firstWeight + ((second >> 8) & 255) * secondWeight);
        int blue = Math.round((first & 255) * firstWeight + (second & 255) * secondWeight);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    static double contrast(int first, int second) {
        double lighter = Math.max(luminance(first), luminance(second));
        double darker = Math.min(luminance(first), luminance(second));
        // The 0.05 offsets keep the ratio finite for black, giving a range from 1 for equal colors
        // to 21 for black against white.
        return (lighter + .05d) / (darker + .05d);
    }

    private static double luminance(int color) {
        return .2126d * channel((color >> 16) & 255) + .7152d * channel((color >> 8) & 255)
                + .0722d * channel(color & 255);
    }

    private static double channel(int value) {
        double base = value / 255d;
        // Converts an sRGB channel to linear light, using the linear segment for dark values at or
        // below 0.04045.
        return base <= .04045d ? base / 12.92d : Math.pow((base + .055d) / 1.055d, 2.4d);
    }
}
