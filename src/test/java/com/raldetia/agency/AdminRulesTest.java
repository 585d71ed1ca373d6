/*
 * Pins the filter's normalising, clamping and field order, and the menu's route table, without any
 * screen, by calling BirthdayClaimFilter and AdminMenu directly.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The rules the admin pages rest on: the birthday filter and the admin menu. */
public class AdminRulesTest {
    @Test
    public void birthdayFilterNormalisesAndPagesWithinRange() {
        BirthdayClaimFilter filter = new BirthdayClaimFilter();
        // The test expects an unknown status to become "all", month 13 and year 1899 to be dropped
        // as blanks, and the name to be trimmed and form-encoded.
        filter.apply("open", 13, 1899, "  Mia North  ");
        assertEquals("admin_birthdays&q=Mia+North&status=all&month=&year=&p=1", filter.route());
        // There are 79 letters plus two emoji, 81 code points in all. The cap keeps 80 code
        // points, so the first emoji survives whole and the second is cut without splitting a
        // surrogate pair.
        filter.apply("claimed", 5, 2026, "x".repeat(79) + "😀😀");
        assertEquals(80, filter.query().codePointCount(0, filter.query().length()));
        assertTrue(filter.query().endsWith("😀"));
        // Page 5 asked against a count of 3 settles on 3, and moveTo(0) below settles on 1.
        filter.acceptPage(5, 3);
        assertEquals(3, filter.page());
        filter.moveTo(0);
        assertEquals(1, filter.page());
        // A count of zero is still reported as one page.
        filter.acceptPage(2, 0);
        assertEquals(1, filter.pages());
        filter.acceptPage(2, 4);
        // A new filter starts again at page 1, even though page 2 was accepted just before.
        filter.apply("unclaimed", 5, 2026, "mia");
        assertEquals(1, filter.page());
        Map<String, String> fields = filter.recordFields(9);
        // The key order is part of what the test checks, so new fields must not be inserted
        // between these.
        assertEquals("[kind, entry_id, birthday_status, birthday_month, birthday_year, birthday_q, birthday_page]", fields.keySet().toString());
        assertEquals("unclaimed", fields.get("birthday_status"));
        filter.clear();
        // After clear, the month is sent as "0" rather than as an empty string.
        assertEquals("0", filter.recordFields(9).get("birthday_month"));
    }

    @Test
    public void adminMenuNamesEachRouteAndKnowsAdminPages() {
        assertEquals(AdminMenu.ROUTES.length, AdminMenu.LABELS.length);
        assertEquals("Birthday claims", AdminMenu.label("admin_birthdays"));
        // Labels are looked up by the exact route, so a route carrying extra parameters falls back
        // to "Admin".
        assertEquals("Admin", AdminMenu.label("admin_birthdays&p=2"));
        assertTrue(AdminMenu.isAdminPage("weekly_monitor"));
        assertTrue(AdminMenu.isAdminPage("admin_users"));
        assertFalse(AdminMenu.isAdminPage("home"));
    }
}
