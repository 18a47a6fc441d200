package com.renvolia.framework.utils;

import java.util.HashSet;

/**
 * What Log writes: nothing from the muted packages and classes (null mutes none), nothing below
 * the log level (android.util.Log priorities; 0 lets everything through).
 */
public interface LogConfig {

    HashSet<String> getPackagesToMute();

    HashSet<Class<?>> getClassesToMute();

    byte getLogLevel();
}
