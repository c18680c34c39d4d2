/*
 * Static network-state queries over the system ConnectivityManager, using the context stored by
 * init. Every check looks up the manager again, so init must have run before any check.
 */
package com.selvavel.doaa_zawaj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks; AndromoActivity hands over the application context with init(). */
public final class ConnectivityChecker {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads are allowed only on a connected network that is not metered. */
    public static boolean canDownload() {
        // For example, a connected but metered mobile network returns false, while isConnected
        // alone returns true.
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
