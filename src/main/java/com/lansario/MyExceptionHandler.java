/*
 * Saves a fatal uncaught exception into the private "SHARED_PREFERENCES_FILE" preferences, then
 * passes it to whatever handler was the default before. setHandler installs the instance
 * process-wide. uncaughtException copies the "current_*" scene, level and launch values that other
 * code keeps in that file into "*_fatal" keys, along with the stack trace, the GMT time, the zone
 * offset and how long the session and scene had run. The reporter test reads these keys back and
 * expects them to go out as a "fatal" report on the next start.
 */
package com.lansario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stores a fatal crash with its context for the next start's postLogs, then hands it on.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Becomes the default uncaught-exception handler, once, keeping the one it replaces.
     */
    public static void setHandler(Context aContext) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second call finds an instance of this class already installed and leaves it alone, so
        // a crash is never stored twice or handed back to the same handler.
        if (!(current instanceof MyExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(aContext, current));
        }
    }

    private Context mContext;
    /**
     * This is null when no default handler existed before; then nothing runs after the crash is
     * stored.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private MyExceptionHandler(Context aContext, Thread.UncaughtExceptionHandler defaultHandler) {
        mContext = aContext;
        mDefaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            SharedPreferences preferences = mContext.getSharedPreferences("SHARED_PREFERENCES_FILE", Context.MODE_PRIVATE);
            Date date = new Date();

            // The "Z" pattern gives the device's offset from GMT, e.g. "+0530", so the local time
            // can be rebuilt from the GMT time below.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("Z");
            String timeZone = sdf.format(date);

            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so this formats
            // in GMT either way.
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String gmtTime = sdf.format(date);

            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));

            // commit writes synchronously, so the values are on disk before the next handler can
            // end the process; apply would only write later. If a start key is missing, its 0L
            // default makes the session time the whole epoch time in ms rather than an elapsed
            // span.
            preferences.edit()
                    .putString("fatal_log", trace.toString())
                    .putString("fatal_gmtTime", gmtTime)
                    .putString("fatal_timeZone", timeZone)
                    .putString("current_scene_fatal", preferences.getString("current_scene_name", "_"))
                    .putString("current_loaded_level_fatal", preferences.getString("current_loaded_level", "-1"))
                    .putString("current_unlocked_levels_fatal", preferences.getString("current_unlocked_levels", "-1"))
                    .putInt("current_launch_count_fatal", preferences.getInt("current_launch_count", -1))
                    .putLong("session_time_fatal", date.getTime() - preferences.getLong("session_time", 0L))
                    .putLong("scene_session_time_fatal", date.getTime() - preferences.getLong("scene_session_time", 0L))
                    .commit();
        } catch (Exception e) {
            // A failure while storing is only printed, so the exception is still handed on below.
            e.printStackTrace();
        }

        // The previous handler runs last, after the crash is stored, because it may end the
        // process.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
