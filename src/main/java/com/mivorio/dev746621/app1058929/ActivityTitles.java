/*
 * Looks up the label that the package manager holds for one of the app's activities, whose class
 * names come from a string array resource, and falls back to the app's name.
 */
package com.mivorio.dev746621.app1058929;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    // The title of the app's screen at the index of R.array.activity_000_classes; the app's name for none (-1).
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // An index outside the array, such as -1, skips the lookup; an unknown class logs the
        // exception and also falls through to the app name.
        if (index >= 0 && index < classes.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}
