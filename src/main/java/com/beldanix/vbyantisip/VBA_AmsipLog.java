package com.beldanix.vbyantisip;

import android.util.Log;

import com.beldanix.amsip.AmsipLog;

/**
 * The app's output for AmsipLog: every line that passes the level filter goes to logcat.
 */
public class VBA_AmsipLog implements AmsipLog.Output {

    @Override
    public void print(int level, String tag, String msg, Throwable t) {
        int priority;
        if (level <= AmsipLog.LEVEL_ERROR) {
            priority = Log.ERROR;
        } else if (level == AmsipLog.LEVEL_WARNING) {
            priority = Log.WARN;
        } else if (level == AmsipLog.LEVEL_INFO) {
            priority = Log.INFO;
        } else {
            priority = Log.DEBUG;
        }
        Log.println(priority, tag, t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t));
    }
}
