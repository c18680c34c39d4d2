/*
 * Finds a screen's display title in the manifest. An index into the activity_000_classes string
 * array names an activity class relative to the app's package, and that activity's label is loaded
 * through the PackageManager. The application's own label is the fallback.
 */
package com.selvavel.doaa_zawaj;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    /**
     * The manifest label of the activity at index of activity_000_classes, or the application's
     * label for -1 or an unknown index.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager manager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds class names without the package, so the package name and a dot
                // are put in front. For example, an entry X becomes the package name plus ".X".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return manager.getActivityInfo(name, 0).loadLabel(manager).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application's label.
            }
        }
        // Reached for a negative or too-large index, and also when the named class is not declared
        // as an activity.
        return context.getApplicationInfo().loadLabel(manager).toString();
    }
}
