/*
 * Builds the fixed splash screen colors for one theme, picking each ARGB value from a dark or
 * light pair when the object is created.
 */
package com.raldetia.agency;

/** Splash colors for the light and dark theme. */
final class SplashPalette {
    final boolean dark;
    final int start;
    final int middle;
    final int end;
    final int title;
    final int secondary;
    final int footer;
    final int badge;
    final int accent;
    final int ring;
    final int glow;
    final int particle;
    final int button;
    final int buttonInk;

    private SplashPalette(String requested) {
        // Reuses ThemePalette.valid, so only the exact string "dark" selects dark colors, and null
        // or any other value falls back to light.
        boolean dark = ThemePalette.valid(requested).equals("dark");
        this.dark = dark;
        start = dark ? 0xFF081324 : 0xFFFFFDF8;
        middle = dark ? 0xFF182E4B : 0xFFF5F1E8;
        end = dark ? 0xFF0A1426 : 0xFFF0F3FC;
        title = dark ? 0xFFFFFFFF : 0xFF152842;
        secondary = dark ? 0xFFBBC9DE : 0xFF52647C;
        footer = dark ? 0xFFBBC9DE : 0xFF596981;
        badge = dark ? 0xFFF0CA78 : 0xFF8A5A14;
        accent = dark ? 0xFFEDC16C : 0xFF8A5A14;
        // Unlike the other colors, which have an alpha byte of 0xFF, ring, glow and particle carry
        // partial alpha in their top byte (0x55, 0x44, 0x33 or 0x18), so they draw translucent.
        ring = dark ? 0x557D97B3 : 0x557F6A49;
        glow = dark ? 0x4466A4C7 : 0x18D7A957;
        particle = dark ? 0x336E98B7 : 0x33786648;
        button = dark ? 0xFFE6B958 : 0xFF7D531B;
        buttonInk = dark ? 0xFF101B2E : 0xFFFFFFFF;
    }

    static SplashPalette create(String requested) {
        return new SplashPalette(requested);
    }
}
