/*
 * Maps admin route keys to menu labels through two parallel arrays, where index i of ROUTES pairs
 * with index i of LABELS. label looks up that index, and isAdminPage decides whether a route
 * belongs to the admin area.
 */
package com.raldetia.agency;

final class AdminMenu {

    private AdminMenu() {}

    /**
     * Must keep the same length and order as LABELS, because label pairs the two arrays by index.
     */
    static final String[] ROUTES = {
        "admin",
        "admin_users",
        "weekly_monitor",
        "admin_tasks",
        "admin_weekly",
        "admin_level",
        "admin_compensation",
        "admin_birthdays",
        "admin_avatars",
        "admin_login_rewards",
        "admin_app_updates",
        "admin_authenticator_updates",
        "admin_updates"
    };

    static final String[] LABELS = {
        "Admin overview",
        "Members",
        "Weekly monitoring",
        "Assign tasks",
        "Weekly proof review",
        "Level-up proofs",
        "Compensation proofs",
        "Birthday claims",
        "Avatar requests",
        "Login reward control",
        "App update center",
        "Authenticator APK",
        "Announcements"
    };

    static boolean isAdminPage(String route) {
        // Any route starting with "admin" matches, including ones with query parts such as
        // "admin_birthdays&q=...&p=2". weekly_monitor lacks that prefix, so it is listed
        // separately.
        return "weekly_monitor".equals(route) || route.startsWith("admin");
    }

    static String label(String route) {
        for (int i = 0; i < ROUTES.length; i++) {
            // Requires an exact match, so a route carrying query parameters falls through to the
            // generic "Admin" label.
            if (ROUTES[i].equals(route)) return LABELS[i];
        }
        return "Admin";
    }
}
