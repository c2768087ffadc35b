package com.lansario.utilities;

import android.util.Log;

public class Global {

    public static void Log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void Log(String message) {
        // The one-argument form always logs at debug level under the tag "ANR".
        Log("ANR", message);
    }

    /**
     * Kills this app's process (the ANR watchdog's answer to a frozen main thread).
     */
    public static void killCurrentProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
