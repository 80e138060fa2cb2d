/*
 * Routes android.util.Log-style static calls to the Logger library, and each call is dropped when
 * the shared debug flag is false. The TAG argument is accepted but never passed on; only the
 * message reaches Logger, plus the exception for e(String, Exception).
 */
package com.selrovik.foodcare.util;

import com.orhanobut.logger.Logger;

public class Log {

    public static boolean debug = true;

    public static void e(String msg, Exception e) {
        if (debug) {
            Logger.e(msg, e);
        }
    }

    public static void e(String TAG, String msg) {
        if (debug) {
            Logger.e(msg);
        }
    }

    public static void v(String TAG, String msg) {
        if (debug) {
            Logger.v(msg);
        }
    }

    public static void d(String TAG, String msg) {
        if (debug) {
            Logger.d(msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (debug) {
            Logger.i(msg);
        }
    }

    public static void w(String TAG, String msg) {
        if (debug) {
            Logger.w(msg);
        }
    }

    public static void wtf(String TAG, String msg) {
        if (debug) {
            Logger.wtf(msg);
        }
    }

}
