/*
 * Wraps android.util.Log with one static threshold, and a message is written only when its level
 * constant is at or above logLevel. The threshold is DEBUG until initLogLevel runs; that method
 * picks VERBOSE when Globe reports a debug flag and ERROR when it does not, and setLogLevel can
 * override either.
 */
package cn.com.zenvania.cmat.utils;

import android.util.Log;

import cn.com.zenvania.cmat.globe.Globe;

public class CLog {

    final static String TAG = "CLog";
    private static int logLevel = Log.DEBUG;

    public static void initLogLevel() {
        if (!Globe.hasDebugFlag()) {
            logLevel = Log.ERROR;
        } else {
            logLevel = Log.VERBOSE;
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
        Log.d(TAG, "set log level=" + level);
    }

    public static void v(String tag, String sz) {
        // Example: with logLevel ERROR (6), VERBOSE (2) >= 6 is false, so the message is dropped;
        // with VERBOSE, every wrapper passes.
        if (Log.VERBOSE >= logLevel) {
            Log.v(tag, sz);
        }
    }

    public static void d(String tag, String sz) {
        if (Log.DEBUG >= logLevel) {
            Log.v(tag, sz);
        }
    }

    public static void i(String tag, String sz) {
        if (Log.INFO >= logLevel) {
            Log.v(tag, sz);
        }
    }

    public static void w(String tag, String sz) {
        if (Log.WARN >= logLevel) {
            Log.v(tag, sz);
        }
    }

    public static void e(String tag, String sz) {
        if (Log.ERROR >= logLevel) {
            Log.v(tag, sz);
        }
    }
}
