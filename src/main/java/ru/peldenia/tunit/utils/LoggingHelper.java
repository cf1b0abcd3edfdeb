/*
 * Provides one shared logger that writes each line to logcat at debug level under a single fixed
 * tag.
 */
package ru.peldenia.tunit.utils;

import android.util.Log;

/**
 * The chip link's log, written to logcat.
 */
public class LoggingHelper {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final LoggingHelper instance = new LoggingHelper();

    public static LoggingHelper getInstance() {
        return instance;
    }

    public void appendLog(String text) {
        Log.d("BleConnection", text);
    }
}
