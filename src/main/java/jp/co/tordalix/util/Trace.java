/*
 * Gates and routes Android log output and answers which build mode the app runs in. Every logging
 * method returns at once unless IS_LOGGABLE is set. The shorter overloads funnel into the
 * four-argument log, which maps a level constant to the matching android.util.Log call. Overloads
 * without a tag take one from the simple name of the calling class. Where they check TAG and it is
 * set, they use TAG as the tag and put the class name in front of the message instead. The mode
 * checks read the shared BLADE_SYSTEM_MODE, whose low nibble selects production, debug or staging
 * and whose high nibble carries test flags.
 */
package jp.co.tordalix.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

/**
 * Log output and build mode checks. The low nibble of BLADE_SYSTEM_MODE holds the
 * system mode, the high nibble holds the test flags.
 */
public class Trace {

    public static final int BLADE_SYSTEM_PROD = 0; // Production

    public static final int BLADE_SYSTEM_DEBUG = 1; // Debug

    public static final int BLADE_SYSTEM_STAGING = 2; // Staging

    public static final int BLADE_SYSTEM_FOCUS_GROUP_TEST = 16;

    public static final int BLADE_SYSTEM_DIGITALHEARTS_TEST = 32;

    public static final int BLADE_SYSTEM_MASK = 0x0F;

    public static final int BLADE_SYSTEM_DIGITALHEARTS_MASK = 0xF0;

    /**
     * Not given a value here, so it starts at 0, which the low-nibble checks read as production
     * until some caller assigns it.
     */
    public static int BLADE_SYSTEM_MODE;

    public static boolean IS_LOGGABLE = false;

    public static final boolean IS_PRINTABLE_STACKRACE = false;

    public static String TAG = null;

    public static final int VERBOSE = 0x02;

    public static final int DEBUG = 0x03;

    public static final int INFO = 0x04;

    public static final int WARNING = 0x05;

    public static final int ERROR = 0x06;

    public static boolean isDebug() {
        return (BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_DEBUG;
    }
    
    /**
     * debug or staging
     */
    public static boolean isDebugStaging() {
        // Only the low nibble is compared, so test flags never change the result: a mode of 0x22
        // masks to 2 and counts as staging.
        return ((BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_DEBUG) ||
                ((BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_STAGING);
    }

    public static boolean isStaging() {
        return (BLADE_SYSTEM_MODE & BLADE_SYSTEM_MASK) == BLADE_SYSTEM_STAGING;
    }

    public static boolean isFocusGroupTest() {
        return false;
    }

    public static boolean isDhTest() {
        // Compares the whole high nibble, so 0x21 masks to 0x20 and gives true, while 0x31 masks
        // to 0x30 and gives false because a second flag bit is also set.
        return (BLADE_SYSTEM_MODE & BLADE_SYSTEM_DIGITALHEARTS_MASK) == BLADE_SYSTEM_DIGITALHEARTS_TEST;
    }

    /**
     * Put out a log with the specified level, tag, msg and throwable.
     */
    public static void log(int level, String tag, String msg, Throwable throwable) {
        if (!IS_LOGGABLE) {
            return;
        }
        switch (level) {
            case VERBOSE:
                if (throwable != null) {
                    Log.v(tag, msg, throwable);
                } else {
                    Log.v(tag, msg);
                }
                break;
            case DEBUG:
                if (throwable != null) {
                    Log.d(tag, msg, throwable);
                } else {
                    Log.d(tag, msg);
                }
                break;
            case INFO:
                if (throwable != null) {
                    Log.i(tag, msg, throwable);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case WARNING:
                if (throwable != null) {
                    Log.w(tag, msg, throwable);
                } else {
                    Log.w(tag, msg);
                }
                break;
            case ERROR:
                if (throwable != null) {
                    Log.e(tag, msg, throwable);
                } else {
                    Log.e(tag, msg);
                }
                break;
            // Levels outside the range 2 to 6 are dropped without any output.
            default:
                break;
        }
    }

    /**
     * Put out a log with the specified level, tag, msg.
     */
    public static void log(int level, String tag, String msg) {
        if (!IS_LOGGABLE) {
            return;
        }
        // Passing null selects the Log call without a throwable in the four-argument method.
        log(level, tag, msg, null);
    }

    /**
     * Put out a log with the specified level, msg and throwable.
     */
    public static void log(int level, String msg, Throwable throwable) {
        if (!IS_LOGGABLE) {
            return;
        }
        // Index 0 of the new stack trace is this method itself, so index 1 is the code that called
        // it; calling through another wrapper method would make that wrapper's class the tag.
        final String className = new Throwable().getStackTrace()[1]
                .getClassName();
        // Keeps the text after the last dot, e.g. "jp.co.tordalix.app.MainActivity" gives
        // "MainActivity". A name without a dot gives -1 + 1 = 0, so the whole name is kept.
        final String subClassName = className.substring(className
                .lastIndexOf('.') + 1);
        log(level, subClassName, msg, throwable);
    }

    /**
     * Put out a log with the specified level, msg.
     */
    public static void log(int level, String msg) {
        if (!IS_LOGGABLE) {
            return;
        }
        final String className = new Throwable().getStackTrace()[1]
                .getClassName();
        final String subClassName = className.substring(className
                .lastIndexOf('.') + 1);

        // With TAG set, all output shares one tag and the caller's class moves into the message,
        // for example "MainActivity >>> msg".
        if (TAG != null) {
            log(level, TAG, subClassName + " >>> " + msg, null);
        } else {
            log(level, subClassName, msg, null);
        }
    }

    /**
     * Logs every entry of the default SharedPreferences at DEBUG level.
     *
     * @param context
     */
    static public void dumpSharedPreferences(Context context) {
        if (!IS_LOGGABLE) {
            return;
        }

        final String className = new Throwable().getStackTrace()[1].getClassName();
        final String subClassName = className.substring(className.lastIndexOf('.') + 1);

        // dump all propaties from SharedPreferences
        final Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context)
                .getAll();

        final Iterator<String> itKey = prefs.keySet().iterator();

        if (null != TAG) {
            log(DEBUG, TAG, subClassName + " >>> DUMP: SharedPreferences", null);
            while (itKey.hasNext()) {
                final String key = itKey.next();
                // String.valueOf turns a null value into the text "null", so a null entry does not
                // throw here.
                final String value = String.valueOf(prefs.get(key));
                log(DEBUG, TAG, subClassName + " >>> " + key + " --> " + value);
            }
        } else {
            log(DEBUG, subClassName, "DUMP: SharedPreferences", null);
            while (itKey.hasNext()) {
                final String key = itKey.next();
                // This branch tags each line with the caller's class name and adds no class prefix
                // in the message text.
                log(DEBUG, subClassName, " >> " + key + " --> "
                        + String.valueOf(prefs.get(key)));
            }
        }

    }

}
