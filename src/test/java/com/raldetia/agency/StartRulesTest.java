/*
 * Plain JUnit checks of the start-up rules: which portal addresses are tried and trusted, how much
 * splash time is left, and how version numbers map to update states.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules the start rests on. */
public class StartRulesTest {
    @Test
    public void portalAddressStaysOnTheConfiguredHost() {
        assertEquals(List.of("https://v3.portal.example/app/", "https://v3.portal.example/", "https://v3.portal.example/public/"),
                PortalAddress.candidates("https://v3.portal.example/app"));
        // An explicit :443 and a path are kept, with a trailing slash added.
        assertEquals("https://v3.portal.example:443/x/", PortalAddress.trusted("https://v3.portal.example/", "https://v3.portal.example:443/x"));
        for (String bad : new String[]{"http://v3.portal.example/", "https://other.example/", "https://v3.portal.example:8443/",
                "https://u@v3.portal.example/", "https://v3.portal.example/?a=1", "https://v3.portal.example/api.php"})
            assertThrows(bad, IllegalArgumentException.class, () -> PortalAddress.trusted("https://v3.portal.example/", bad));
    }

    @Test
    public void splashTimingCountsOnlyVisibleTime() {
        SplashTiming timing = new SplashTiming();
        // 2 000 ms of splash: time outside resume and pause doesn't count, so 500 ms shown leaves
        // 1 500 even at 9 000, and the result stops at 0.
        timing.reset(2000, 0, false);
        assertEquals(2000, timing.remaining(5000));
        timing.resume(5000);
        timing.pause(5500);
        assertEquals(1500, timing.remaining(9000));
        timing.resume(9000);
        assertEquals(0, timing.remaining(20000));
        assertEquals(SplashTiming.DEFAULT_MS, SplashTiming.validDuration(12000));
        assertEquals(SplashTiming.DEFAULT_MS, SplashTiming.validDuration(-1));
        // A reading at 50, earlier than the 100 given to reset, still leaves the full 1 000.
        timing.reset(1000, 100, true);
        assertEquals(1000, timing.remaining(50));
    }

    @Test
    public void updatePolicyOrdersVersions() {
        // With 37 first and both API numbers 1: equal fourth and fifth give CURRENT, a newer
        // fourth gives OPTIONAL, a fifth above 37 gives REQUIRED, and a first above the fourth
        // still gives CURRENT; mismatched API numbers, a fifth above the fourth, or zeros give
        // INCOMPATIBLE.
        assertEquals(UpdatePolicy.State.CURRENT, UpdatePolicy.evaluate(37, 1, 1, 37, 37));
        assertEquals(UpdatePolicy.State.OPTIONAL, UpdatePolicy.evaluate(37, 1, 1, 38, 30));
        assertEquals(UpdatePolicy.State.REQUIRED, UpdatePolicy.evaluate(37, 1, 1, 39, 38));
        assertEquals(UpdatePolicy.State.INCOMPATIBLE, UpdatePolicy.evaluate(37, 1, 2, 37, 37));
        assertEquals(UpdatePolicy.State.INCOMPATIBLE, UpdatePolicy.evaluate(37, 1, 1, 37, 38));
        assertEquals(UpdatePolicy.State.INCOMPATIBLE, UpdatePolicy.evaluate(37, 1, 1, 0, 0));
        assertTrue(UpdatePolicy.evaluate(40, 1, 1, 38, 38) == UpdatePolicy.State.CURRENT);
    }
}
