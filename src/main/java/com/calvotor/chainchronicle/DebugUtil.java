/*
 * Compile-time switches and a logging wrapper. Every method of the nested Log class forwards to
 * android.util.Log only when IS_DEBUG is true, and otherwise does nothing, so builds with the flag
 * off produce no log output through it. The flags are static final boolean constants, so Java
 * inlines them into every class that reads them. Changing a flag therefore needs those classes
 * rebuilt, not just this one.
 */
package com.calvotor.chainchronicle;

/**
 * デバッグのユーティティクラス
 */
public class DebugUtil {
    //デバックモード切り替えは、ここから行う
    public static final boolean IS_DEBUG = false;
    public static final boolean IS_TEST = false;

    //発射前にチェックすること
    public static final boolean IS_SKIP_BUY_PRODUCT = false;
    public static final boolean IS_SKIP_CONSUME_POINTS = false;
    public static final boolean IS_EMULATE_CONSUME_POINTS = false;

    public static class Log {
        /**
         * Returns 0 when logging is off; when on, it returns what android.util.Log.println
         * reports, the number of bytes written, so callers cannot tell "disabled" from "nothing
         * written".
         */
        public static int println(int priority, String tag, String msg) {
            if (IS_DEBUG) {
                return android.util.Log.println(priority, tag, msg);
            } else {
                return 0;
            }
        }

        public static void v(String tag, String msg) {
            if (IS_DEBUG) {
                android.util.Log.v(tag, msg);
            }
        }

        public static void v(String tag, String msg, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.v(tag, msg, tr);
            }
        }

        public static void d(String tag, String msg) {
            if (IS_DEBUG) {
                android.util.Log.d(tag, msg);
            }
        }

        public static void d(String tag, String msg, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.d(tag, msg, tr);
            }
        }

        public static void i(String tag, String msg) {
            if (IS_DEBUG) {
                android.util.Log.i(tag, msg);
            }
        }

        public static void i(String tag, String msg, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.i(tag, msg, tr);
            }
        }

        public static void w(String tag, String msg) {
            if (IS_DEBUG) {
                android.util.Log.w(tag, msg);
            }
        }

        public static void w(String tag, String msg, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.w(tag, msg, tr);
            }
        }

        /**
         * Logs only the throwable's stack trace, with no message text.
         */
        public static void w(String tag, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.w(tag, tr);
            }
        }

        public static void e(String tag, String msg) {
            if (IS_DEBUG) {
                android.util.Log.e(tag, msg);
            }
        }

        public static void e(String tag, String msg, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.e(tag, msg, tr);
            }
        }

        /**
         * wtf logs at the platform's most severe level; once IS_DEBUG is on, android.util.Log.wtf
         * can, depending on system settings, end the process, unlike the other levels here.
         */
        public static void wtf(String tag, String msg) {
            if (IS_DEBUG) {
                android.util.Log.wtf(tag, msg);
            }
        }

        public static void wtf(String tag, String msg, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.wtf(tag, msg, tr);
            }
        }

        public static void wtf(String tag, Throwable tr) {
            if (IS_DEBUG) {
                android.util.Log.wtf(tag, tr);
            }
        }
    }

    /**
     * The body is empty, so calls do nothing here for any id and x; callers may still pass values
     * but no state changes.
     */
    public static void markerCall(int id, int x) {
    }
}
