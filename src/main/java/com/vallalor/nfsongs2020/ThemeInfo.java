/*
 * Looks up theme ids and the displayed name through the PackageManager.
 */
package com.vallalor.nfsongs2020;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the screens need to know of the app's theme.
 */
final class ThemeInfo {
    /**
     * The theme of the activity, or the application's theme when the activity sets none.
     */
    static int getThemeId(Activity activity) {
        try {
            int theme = activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            // A zero theme id means none was found, so the application's theme is used.
            if (0 != theme) {
                return theme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing component is only logged and also falls back to the application's theme.
            e.printStackTrace();
        }
        return activity.getApplicationInfo().theme;
    }

    /**
     * The name of what the user listens to: the app's name, whatever its theme.
     */
    static String getThemeName(Context context, int themeId) {
        // The themeId argument is not used; the result is the application label loaded as a
        // string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
