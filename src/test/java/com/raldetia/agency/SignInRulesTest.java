/*
 * Plain JUnit checks, with no activity, of three rules: which mailed links AppEmailLink accepts,
 * how ThemePalette keeps colours readable, and how WeeklyCountdown counts down and formats.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules sign-in, theming and the home countdown rest on. */
public class SignInRulesTest {
    private static final String BASE = "https://v3.portal.example/";
    /**
     * 46 characters of letters, digits, underscore and hyphen; the short token below fails on
     * length alone.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDEFGH";

    @Test
    public void appEmailLinkTakesOnlyThisPortalsVerifyLinks() {
        AppEmailLink link = AppEmailLink.parse(BASE + "verify-app.php?kind=action&token=" + TOKEN, BASE);
        assertEquals("action", link.kind);
        assertEquals(TOKEN, link.token);
        // An upper-case host, an explicit :443, a path prefix and swapped parameters are all still
        // accepted.
        assertEquals("login", AppEmailLink.parse("https://V3.portal.example:443/a/verify-app.php?token=" + TOKEN + "&kind=login", BASE).kind);
        // Refused in turn: plain http, another port, another page, a dot segment, an unknown kind,
        // a short token, a repeated or extra parameter, a fragment, and null.
        for (String bad : new String[]{"http://v3.portal.example/verify-app.php?kind=login&token=" + TOKEN,
                "https://v3.portal.example:8443/verify-app.php?kind=login&token=" + TOKEN,
                "https://v3.portal.example/verify.php?kind=login&token=" + TOKEN,
                "https://v3.portal.example/a/../verify-app.php?kind=login&token=" + TOKEN,
                "https://v3.portal.example/verify-app.php?kind=other&token=" + TOKEN,
                "https://v3.portal.example/verify-app.php?kind=login&token=short",
                "https://v3.portal.example/verify-app.php?kind=login&kind=login&token=" + TOKEN,
                "https://v3.portal.example/verify-app.php?kind=login&token=" + TOKEN + "&x=1",
                "https://v3.portal.example/verify-app.php?kind=login&token=" + TOKEN + "#f", null})
            assertNull(bad, AppEmailLink.parse(bad, BASE));
    }

    @Test
    public void themePaletteFallsBackWhenTheAccentIsTooFaint() {
        ThemePalette light = ThemePalette.create("light", 0xFFFFFF00);
        assertEquals(0xFF13233B, light.primary);
        assertEquals(0xFF193778, light.accent);
        ThemePalette navy = ThemePalette.create("anything", 0xFF193778);
        assertEquals("light", navy.mode);
        assertEquals(0xFF193778, navy.primary);
        // mix moves the given fraction toward the second colour, as the black and white check
        // below shows: 0 + 255 × 0.5 rounds to 0x80 in each channel.
        assertEquals(ThemePalette.mix(0xFFFFD700, 0xFFFFFFFF, .55f), ThemePalette.create("dark", 0xFFFFD700).accent);
        assertEquals(0xFFE1EBFF, ThemePalette.create("dark", 0xFF193778).accent);
        assertEquals(0xFF808080, ThemePalette.mix(0xFF000000, 0xFFFFFFFF, .5f));
        // White on black is the WCAG maximum, (1 + 0.05) / (0 + 0.05) = 21.
        assertEquals(21d, ThemePalette.contrast(0xFFFFFFFF, 0xFF000000), 1e-9);
    }

    @Test
    public void weeklyCountdownRoundsUpAndNeverGrows() {
        // Seven seconds are left at time 1 000; at 6 999 the remaining 1 001 ms round up to 2, and
        // the earlier time 500 would give 8, yet the count stays at 7.
        WeeklyCountdown countdown = new WeeklyCountdown(10_000, 3_000, 1_000);
        assertEquals(7, countdown.remainingSeconds(1_000));
        assertEquals(7, countdown.remainingSeconds(500));
        assertEquals(2, countdown.remainingSeconds(6_999));
        assertEquals(0, countdown.remainingSeconds(9_000));
        assertEquals(0, new WeeklyCountdown(1_000, 5_000, 0).remainingSeconds(0));
        // 90 061 s is one day of 86 400 plus 3 661, which is 1 h 1 min 1 s.
        assertEquals("1d 01:01:01", WeeklyCountdown.format(90_061));
        assertEquals("00:00:00", WeeklyCountdown.format(-5));
    }
}
