/*
 * Writes to android.util.Log with the tag taken from the source object's simple class name, so
 * passing this tags a line with the caller's class.
 */
package com.ea.nimble;

/**
 * The components' log, written to Android's log under the calling class's name.
 */
public class Log {
    public static class Helper {
        public static void LOGPUBLICFUNC(Object source) {
            // Index 0 of a new Throwable's stack trace is this method and index 1 is the method
            // that called it. Only that caller's name plus "()" is logged.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            android.util.Log.v(tag(source), caller.getMethodName() + "()");
        }

        public static void LOGV(Object source, String format, Object... args) {
            android.util.Log.v(tag(source), message(format, args));
        }

        public static void LOGD(Object source, String format, Object... args) {
            android.util.Log.d(tag(source), message(format, args));
        }

        public static void LOGI(Object source, String format, Object... args) {
            android.util.Log.i(tag(source), message(format, args));
        }

        public static void LOGE(Object source, String format, Object... args) {
            android.util.Log.e(tag(source), message(format, args));
        }

        private static String tag(Object source) {
            // source must not be null, or getClass() throws NullPointerException.
            return source.getClass().getSimpleName();
        }

        private static String message(String format, Object... args) {
            // With no arguments the text is used as it is, so a literal % in a plain message does
            // not reach String.format.
            return args.length == 0 ? format : String.format(format, args);
        }
    }
}
