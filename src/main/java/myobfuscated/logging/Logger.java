/*
 * Sends one debug log line built from an array of values.
 */
package myobfuscated.logging;

import android.util.Log;

/**
 * Writes a tag and values to the debug log: the first element is the tag, the rest the message.
 */
public class Logger {

    public static void log(Object[] values) {
        StringBuilder message = new StringBuilder();
        for (int i = 1; i < values.length; i++) {
            // Values {"Paint", 3, "px"} log "3 px" under tag "Paint": a space goes before each
            // value after the first.
            message.append(i > 1 ? " " : "").append(values[i]);
        }
        Log.d(String.valueOf(values[0]), message.toString());
    }
}
