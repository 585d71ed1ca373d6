/*
 * Classifies an installed version code against a published latest and minimum code.
 */
package com.raldetia.agency;

final class UpdatePolicy {
    enum State { CURRENT, OPTIONAL, REQUIRED, INCOMPATIBLE }

    static State evaluate(int currentCode, int currentKey, int expectedKey, int latestCode, int minimumCode) {
        // A currentKey that differs from expectedKey, or inconsistent codes such as minimum 5
        // above latest 4, gives INCOMPATIBLE.
        if (currentCode < 1 || latestCode < 1 || minimumCode < 1 || minimumCode > latestCode || currentKey != expectedKey) {
            return State.INCOMPATIBLE;
        }
        if (currentCode < minimumCode) return State.REQUIRED;
        return currentCode < latestCode ? State.OPTIONAL : State.CURRENT;
    }
}
