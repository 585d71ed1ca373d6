/*
 * Holds the birthday claim filter and its paging, normalizing every input in apply. The state is
 * emitted either as a route string or as fields for a claim write. apply resets paging to page 1.
 * acceptPage then takes the page count from the loaded results, and moveTo clamps later page
 * changes to that count.
 */
package com.raldetia.agency;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Birthday claim review filter state and the route built from it. */
final class BirthdayClaimFilter {
    private String status = "all";
    private String query = "";
    private int month, year, page = 1, pages = 1;

    String status() { return status; }
    String query() { return query; }
    int month() { return month; }
    int year() { return year; }
    int page() { return page; }
    int pages() { return pages; }

    void apply(String nextStatus, int nextMonth, int nextYear, String nextQuery) {
        status = "unclaimed".equals(nextStatus) || "claimed".equals(nextStatus) ? nextStatus : "all";
        // Out-of-range values become 0, meaning unset. For example, month 13 or year 1850 becomes
        // 0, which route writes as an empty parameter.
        month = nextMonth < 1 || nextMonth > 12 ? 0 : nextMonth;
        year = nextYear < 1900 || nextYear > 9998 ? 0 : nextYear;
        query = nextQuery == null ? "" : nextQuery.trim();
        // Truncation counts code points, so a surrogate pair is never split; an 85-code-point
        // query keeps its first 80.
        if (query.codePointCount(0, query.length()) > 80) {
            query = query.substring(0, query.offsetByCodePoints(0, 80));
        }
        page = 1;
        pages = 1;
    }

    void acceptPage(int requestedPage, int loadedPages) {
        // A loaded count of 0 still gives one page. Requesting page 5 when there are 3 pages lands
        // on page 3.
        pages = Math.max(1, loadedPages);
        page = Math.max(1, Math.min(pages, requestedPage));
    }

    void moveTo(int requestedPage) { page = Math.max(1, Math.min(pages, requestedPage)); }
    void clear() { apply("all", 0, 0, ""); }

    /** Route for the current filter; an unset month or year is left empty. */
    String route() {
        // Only the query is URL-encoded, because apply limits status to three fixed words and the
        // numbers need no encoding.
        return "admin_birthdays&q=" + encode(query) + "&status=" + status
                + "&month=" + (month == 0 ? "" : month)
                + "&year=" + (year == 0 ? "" : year)
                + "&p=" + page;
    }

    /** Fields appended to a claim write. */
    Map<String, String> recordFields(int entryId) {
        // LinkedHashMap keeps insertion order. Unlike in route, an unset month or year is sent
        // here as 0.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("kind", "birthday");
        fields.put("entry_id", String.valueOf(entryId));
        fields.put("birthday_status", status);
        fields.put("birthday_month", String.valueOf(month));
        fields.put("birthday_year", String.valueOf(year));
        fields.put("birthday_q", query);
        fields.put("birthday_page", String.valueOf(page));
        return fields;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
