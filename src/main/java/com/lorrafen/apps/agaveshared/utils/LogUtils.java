/*
 * Writes debug and error messages to the Android log, splitting any message longer than CHUNK_SIZE
 * characters into consecutive pieces so that long text becomes several entries under the same tag.
 */
package com.lorrafen.apps.agaveshared.utils;

import android.util.Log;

public class LogUtils {
    static int CHUNK_SIZE= 4000;

    public static void logDebug(String TAG, String msg) {
        if (msg.length() > CHUNK_SIZE) {
            // Example: a 9000-character message gives 9000 / 4000 = 2, so i runs 0, 1, 2 and logs
            // 0–4000, 4000–8000, then 8000–9000 after end is clamped from 12000.
            for(int i = 0; i <= msg.length() / CHUNK_SIZE; i++) {
                int start = i * CHUNK_SIZE;
                int end = (i+1) * CHUNK_SIZE;
                end = end > msg.length() ? msg.length() : end;
                Log.d(TAG, msg.substring(start, end));
            }
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void logError(String TAG, String msg) {
        if (msg.length() > CHUNK_SIZE) {
            for(int i = 0; i <= msg.length() / CHUNK_SIZE; i++) {
                int start = i * CHUNK_SIZE;
                int end = (i+1) * CHUNK_SIZE;
                end = end > msg.length() ? msg.length() : end;
                Log.e(TAG, msg.substring(start, end));
            }
        } else {
            Log.e(TAG, msg);
        }
    }
}
