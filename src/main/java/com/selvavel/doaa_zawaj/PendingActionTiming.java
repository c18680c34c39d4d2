/*
 * Four distinct int constants, 0 through 3, compared by value rather than as an enum type.
 */
package com.selvavel.doaa_zawaj;

/** When an interstitial's pending action runs (see InterstitialHelperBase). */
public interface PendingActionTiming {
    int RUN_BEFORE_SHOW = 0;
    int RUN_AFTER_SHOW = 1;
    int RUN_ON_FINISH = 2;
    int RUN_ON_FAILURE = 3;
}
