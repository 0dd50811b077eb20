/*
 * The tag and the switch are static fields shared by all callers, so the last setTag or setEnabled
 * call applies everywhere, and messages are dropped until setEnabled(true) is called.
 */
package logging;

import android.util.Log;

/**
 * Debug messages to android.util.Log under one tag, while enabled.
 */
public final class DebugLog {
    private static String tag = "DebugLog";
    private static boolean enabled = false;

    private DebugLog() {
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String message) {
        if (enabled)
            Log.d(tag, message);
    }
}
