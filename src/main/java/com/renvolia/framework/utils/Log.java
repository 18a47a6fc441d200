/*
 * Writes through android.util.Log, tagged with the simple name of the calling class. It drops a
 * message whose priority is below the configured level or whose caller is in a muted package or is
 * a muted class; with no config, everything is written.
 */
package com.renvolia.framework.utils;

import android.content.Context;

import java.util.HashSet;

/**
 * android.util.Log tagged with the calling class, filtered by the LogConfig given to init.
 */
public class Log {

    private static LogConfig config;

    public static void init(Context context, LogConfig logConfig) {
        config = logConfig;
    }

    public static void d(String message) {
        log(android.util.Log.DEBUG, message);
    }

    public static void e(String message) {
        log(android.util.Log.ERROR, message);
    }

    private static void log(int priority, String message) {
        // Index 2 steps over log and d or e to their caller; the name is fully qualified, and a
        // nested class keeps its dollar part.
        String caller = new Throwable().getStackTrace()[2].getClassName();
        if (config != null) {
            if (priority < config.getLogLevel()) return;
            HashSet<String> packages = config.getPackagesToMute();
            if (packages != null) {
                for (String p : packages) {
                    // The added dot keeps package com.a from also muting com.ab.
                    if (caller.startsWith(p + ".")) return;
                }
            }
            HashSet<Class<?>> classes = config.getClassesToMute();
            if (classes != null) {
                for (Class<?> c : classes) {
                    if (caller.equals(c.getName())) return;
                }
            }
        }
        android.util.Log.println(priority, caller.substring(caller.lastIndexOf('.') + 1), String.valueOf(message));
    }
}
