/*
 * Builds a Monday-first month grid for a login-reward calendar. build checks the month with
 * validMonth and adds blank cells up to the month's first weekday. It then tags each day by
 * comparing it with the rewarded dates and today, and pads trailing blanks so the grid holds whole
 * weeks.
 */
package com.raldetia.agency;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LoginRewardCalendar {
    public enum State { BLANK, RECORDED, MISSED, TODAY, UPCOMING }

    /**
     * Accepts only yyyy-MM with a year from 2000 to 2099. Null, any other year, or a month outside
     * 01 to 12 gives false, and any parse exception is also turned into false.
     */
    public static boolean validMonth(String value) {
        try { return value != null && value.matches("20[0-9]{2}-(0[1-9]|1[0-2])") && YearMonth.parse(value) != null; }
        catch (RuntimeException ignored) { return false; }
    }

    public static List<Cell> build(String month, String today, List<String> rewardedDates) {
        if (!validMonth(month)) throw new IllegalArgumentException("Invalid reward month");
        final YearMonth monthValue = YearMonth.parse(month);
        final LocalDate current = LocalDate.parse(today);
        final Set<String> rewarded = new HashSet<>(rewardedDates);
        final List<Cell> cells = new ArrayList<>();
        // ISO weekday runs from Monday 1 to Sunday 7. February 2024 starts on Thursday, 4, so
        // three blanks precede day 1. The 29 days follow, and three trailing blanks bring the grid
        // to 35 cells.
        final int firstWeekday = monthValue.atDay(1).getDayOfWeek().getValue();
        for (int blank = 1; blank < firstWeekday; blank++) cells.add(new Cell(0, "", State.BLANK));
        for (int day = 1; day <= monthValue.lengthOfMonth(); day++) {
            final LocalDate date = monthValue.atDay(day);
            final String value = date.toString();
            // A rewarded date wins over every other state, even for future days. Dates match as
            // the yyyy-MM-dd strings that LocalDate.toString produces.
            final State state = rewarded.contains(value) ? State.RECORDED
                    : date.isBefore(current) ? State.MISSED
                    : date.equals(current) ? State.TODAY : State.UPCOMING;
            cells.add(new Cell(day, value, state));
        }
        while (cells.size() % 7 != 0) cells.add(new Cell(0, "", State.BLANK));
        return cells;
    }

    public static final class Cell {
        public final int day;
        public final String date;
        public final State state;
        Cell(int day, String date, State state) { this.day = day; this.date = date; this.state = state; }
    }

    private LoginRewardCalendar() {}
}
