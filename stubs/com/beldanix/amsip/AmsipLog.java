/*
 * Stand-in for the outside SIP/media SDK (not available): its log. Levels: 1 error, 2 warning,
 * 3 info, 4 debug; a message above the level set by setKey_debug_level is dropped. Output goes to
 * the app's instance (setPrivate_instance), or to logcat while none is set.
 */
package com.beldanix.amsip;

import android.util.Log;

public class AmsipLog {
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;

    /** Where the SDK's log lines go; the app hands in its own. */
    public interface Output {
        void print(int level, String tag, String msg, Throwable t);
    }

    private static volatile int sLevel = LEVEL_INFO;
    private static volatile Output sOutput;

    public static void setKey_debug_level(int level) {
        sLevel = level;
    }

    public static void setPrivate_instance(Output output) {
        sOutput = output;
    }

    public static void e(String tag, String msg) {
        print(LEVEL_ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        print(LEVEL_ERROR, tag, msg, t);
    }

    public static void w(String tag, String msg) {
        print(LEVEL_WARNING, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        print(LEVEL_INFO, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        print(LEVEL_DEBUG, tag, msg, null);
    }

    private static void print(int level, String tag, String msg, Throwable t) {
        if (level > sLevel) {
            return;
        }
        Output output = sOutput;
        if (output != null) {
            output.print(level, tag, msg, t);
        } else {
            Log.println(level <= LEVEL_ERROR ? Log.ERROR : level == LEVEL_WARNING ? Log.WARN : level == LEVEL_INFO ? Log.INFO : Log.DEBUG,
                    tag, t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
        }
    }
}
