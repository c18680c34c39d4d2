// A stand-in for the ad network, not the real one: there are no interstitial ads to update.
package com.selvavel.doaa_zawaj;

public class InterstitialManager {
    public static void onAdStateChanged() {
    }
}
