package com.renvolia.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * The app's versionName; caller names who asks, in the log when it can't be read.
     */
    public static String getVersionName(Context context, Class<?> caller) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(caller.getSimpleName() + ": " + e.getMessage());
            return "";
        }
    }
}
