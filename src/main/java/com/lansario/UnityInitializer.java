/*
 * Keeps one shared instance that records game session and scene context in shared preferences,
 * watches the main thread for hangs through ANRWatchDog, and sends settings requests and stored
 * error logs over the network on background threads. The constructor builds the watchdog and,
 * unless the installed package differs from mCurrentPackage, registers the exception handler and
 * starts the watchdog. StartListening begins a session, CurrentLoadedScene updates the scene
 * fields, and PostNonFatalError snapshots that context beside the error before postLogs uploads
 * it. anrWaitTime and lastNonFatalCrashTime are shared between the calling thread, the watchdog
 * and the upload threads. The test methods at the end deliberately block or crash the UI thread to
 * exercise these paths.
 */
package com.lansario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.lansario.pref.AppPreferences;
import com.lansario.utilities.Global;
import com.lansario.utilities.NetworkClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UnityInitializer {
    /**
     * Singleton Pattern
     */
    private static UnityInitializer sInstance;

    /**
     * The first Context passed creates the instance; later calls return it and ignore their
     * argument, so the application context from AnrApplication is the one kept.
     */
    public static UnityInitializer getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new UnityInitializer(aContext);
        }
        return sInstance;
    }


    /**
     * Store current scene info into sharedPreferences
     * @param sceneName scene name
     * @param loadedLevel loaded level
     * @param unlockedLevels unlocked levels
     */
    public void StartListening(String sceneName,String loadedLevel,String unlockedLevels) {
        try {
            // Loads the threshold saved by an earlier settings fetch; until getAppSetting
            // finishes, the watchdog uses this value or 4000 ms.
            anrWaitTime = mPreferences.getLong("anr_watch_time", 4000L);
            mEditor.putString("current_scene_name", sceneName);
            mEditor.putString("current_loaded_level", loadedLevel);
            mEditor.putString("current_unlocked_levels", unlockedLevels);

            // The launch count goes up by one per call, e.g. a stored 3 becomes 4; the first
            // launch reads the default 0 and stores 1.
            int currentLaunchCount = mPreferences.getInt("current_launch_count", 0);
            mEditor.putInt("current_launch_count", ++currentLaunchCount);

            Date date = new Date();
            // Both timers restart here; CurrentLoadedScene later resets only scene_session_time,
            // so the two measure time since launch and time in the current scene.
            mEditor.putLong("session_time", date.getTime());
            mEditor.putLong("scene_session_time", date.getTime());
            mEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Setting this to now makes hasCrashedInTheLastSeconds true, so non-fatal errors reported
        // in the first 30 seconds after StartListening are dropped.
        lastNonFatalCrashTime = new Date().getTime();
        getAppSetting();
    }


    /**
     * ANR SDK
     */
    /**
     * Stores non-fatal error details. And Post them to Server.
     * @param exceptionDetails exception details
     */
    public void PostNonFatalError(String exceptionDetails) {
        Global.Log("ANRPostNonF", "before");
        // One accepted error blocks later ones for 30 seconds, and there is a single nonfatal
        // slot, so an unsent error is overwritten by the next accepted one.
        if (hasCrashedInTheLastSeconds()) return;

        Global.Log("ANRPostNonF", exceptionDetails);
        try {
            Date date = new Date();
            lastNonFatalCrashTime = date.getTime();

            // Pattern Z gives the device's numeric UTC offset, such as +0100, while the timestamp
            // below is written in GMT; storing both lets local time be rebuilt.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("Z");
            String timeZone = sdf.format(date);

            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            String gmtTime = sdf.format(date);

            mEditor.putString("nonfatal_log", exceptionDetails);
            mEditor.putString("nonfatal_gmtTime", gmtTime);
            mEditor.putString("nonfatal_timeZone", timeZone);

            // Copies the current scene context into the _nonfatal keys so later scene changes
            // don't alter what is sent with this error.
            mEditor.putString("current_scene_nonfatal", mPreferences.getString("current_scene_name", "_"));
            mEditor.putString("current_loaded_level_nonfatal", mPreferences.getString("current_loaded_level", "-1"));
            mEditor.putString("current_unlocked_levels_nonfatal", mPreferences.getString("current_unlocked_levels", "-1"));
            mEditor.putInt("current_launch_count_nonfatal", mPreferences.getInt("current_launch_count", -1));
            // Durations are now minus the stored start, e.g. 125000 minus 5000 gives 120000 ms; if
            // StartListening never ran, the default 0 makes this the full epoch time.
            mEditor.putLong("session_time_nonfatal", date.getTime() - mPreferences.getLong("session_time", 0L));
            mEditor.putLong("scene_session_time_nonfatal", date.getTime() - mPreferences.getLong("scene_session_time", 0L));

            mEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The upload runs even if storing failed, sending whatever is already saved.
        postLogs();
    }

    private ANRWatchDog anrWatchDog;
    /**
     * Minimum main-thread block in ms before an ANR is acted on; the interceptor reads it, and
     * StartListening, getAppSetting and postLogs overwrite it from anr_watch_time.
     */
    private long anrWaitTime = 4000;

    /**
     * -1 means no error yet; any real time is then far more than 30000 ms past it, so the first
     * report passes the throttle.
     */
    private long lastNonFatalCrashTime = -1;

    /**
     * Initialize anr sdk
     */
    private UnityInitializer(Context aContext) {
        mContext = aContext;

        AppPreferences.getInstance(mContext);
        mPreferences = mContext.getSharedPreferences("SHARED_PREFERENCES_FILE", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();


        // Checks the main thread every 2000 ms and, with setReportAllThreads, includes all threads
        // in the ANRError handed to the listener.
        anrWatchDog = new ANRWatchDog(2000);
        anrWatchDog.setReportAllThreads();
        anrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                // An ANR that outlasts the interceptor's postponement ends in
                // Global.killCurrentProcess rather than in a stored report.
                Global.killCurrentProcess();
            }
        });

        anrWatchDog.setANRInterceptor(new ANRWatchDog.ANRInterceptor() {
            @Override
            public long intercept(long duration) {
                // Returns how much longer to wait: with anrWaitTime 4000 and a 2000 ms block, 2000
                // is returned and the watchdog postpones; once the block reaches 4000 the result
                // is 0 or less and the listener fires.
                long ret = anrWaitTime - duration;
                if (ret > 0) {
                    Global.Log("ANRW", "Intercepted ANR that is too short (" + duration + " ms), postponing for " + ret + " ms.");
                }
                return ret;
            }
        });

        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // On a package mismatch the constructor stops here, so neither the exception handler
            // is registered nor the watchdog started; a NameNotFoundException falls through and
            // setup continues.
            if (!packageInfo.packageName.equals(mCurrentPackage)) {
                Log.e("SSSSPkg", "nopkg:_" + packageInfo.packageName);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // No Activity exists yet, so the handler is registered directly on the constructing
        // thread.
        ActivateHandler(null);
        anrWatchDog.start();
    }

    /**
     * Checks if crash has occured in the last seconds ( 30 seconds )
     * @return boolean
     */
    private boolean hasCrashedInTheLastSeconds() {
        long now = new Date().getTime();
        // True only when the last accepted error lies 0 to 29999 ms in the past, e.g. stored 10000
        // and now 25000 gives 15000; a stored time later than now, such as after a clock change,
        // counts as no recent error.
        return lastNonFatalCrashTime <= now && now - lastNonFatalCrashTime < 30000;
    }

    /**
     * Registers the exception handler from an Activity, on that Activity's UI thread.
     */
    public void SetHandler(Activity activity) {
        ActivateHandler(activity);
    }

    /**
     * Called on a scene change: re-registers the handler, replaces the scene fields and restarts
     * only the scene timer, leaving session_time and the launch count unchanged.
     */
    public void CurrentLoadedScene(Activity activity, String sceneName, String loadedLevel, String unlockedLevels) {
        ActivateHandler(activity);
        try {
            mEditor.putString("current_scene_name", sceneName);
            mEditor.putString("current_loaded_level", loadedLevel);
            mEditor.putString("current_unlocked_levels", unlockedLevels);
            mEditor.putLong("scene_session_time", new Date().getTime());

            mEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ActivateHandler(Activity activity) {


        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // Same package gate as the constructor: with another package nothing is registered.
            if (!packageInfo.packageName.equals(mCurrentPackage)) {
                Log.e("SSSSPkg", "nopkg:_" + packageInfo.packageName);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // With an Activity, setHandler runs on its UI thread; otherwise it runs on the calling
        // thread with the stored context.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyExceptionHandler.setHandler(mContext);
                }
            });
        } else if (mContext != null) {
            MyExceptionHandler.setHandler(mContext);
        }
    }

    private Context mContext;
    /**
     * Package name that the constructor and ActivateHandler compare against the installed one.
     */
    private final String mCurrentPackage = "com.openworldactiongames.ropehero.crime.city";
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * Stores device and build details given by the caller plus those read from the platform, all
     * as strings, for GetStatistics to read back.
     */
    public void SaveStatistics(String uniqueDeviceId, String appId, int sysMemory, int processorCount, String processorType,
                               int screenWidth, int screenHeight, float screenDpi,
                               String gpuName, String gpuVendor, int gpuMemory, int maxTextureSize) {

        int currentAppVersionCode = -1;
        String currentAppVersionName = "Unknown";
        PackageManager packageManager = mContext.getPackageManager();

        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(mContext.getPackageName(), 0);
            currentAppVersionName = packageInfo.versionName;
            // The long version code is narrowed to int; on failure the -1 and Unknown defaults are
            // stored.
            currentAppVersionCode = (int) PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TelephonyManager telephonyManager = null;
            if (mContext != null)
                telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            String deviceType = "Phone";
            // Devices whose phone type is none are called tablets; the emulator check below
            // overrides both, giving e.g. Emulator_ followed by the model name.
            if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                deviceType = "Tablet";

            if (isEmulator())
                deviceType = "Emulator_" + android.os.Build.MODEL;

            mEditor.putString("appId", appId);

            mEditor.putString("appVersion", currentAppVersionName);
            mEditor.putString("buildCode", currentAppVersionCode + "");
            mEditor.putString("osVersion", android.os.Build.VERSION.RELEASE);

            mEditor.putString("deviceModel", android.os.Build.MODEL);
            mEditor.putString("manufacture", Build.MANUFACTURER);
            mEditor.putString("deviceType", deviceType);

            mEditor.putString("osLocale", Locale.getDefault().toString());

            mEditor.putString("uniqueDeviceId", uniqueDeviceId);
            // Numbers are saved by string concatenation, e.g. a screenDpi of 420.0 is stored as
            // the text 420.0.
            mEditor.putString("sysMemory", sysMemory + "");
            mEditor.putString("processorCount", processorCount + "");
            mEditor.putString("processorType", processorType);
            mEditor.putString("swidth", screenWidth + "");
            mEditor.putString("sheight", screenHeight + "");
            mEditor.putString("sdpi", screenDpi + "");
            mEditor.putString("gDeviceName", gpuName);
            mEditor.putString("gDeviceVendor", gpuVendor);
            mEditor.putString("gMemory", gpuMemory + "");
            mEditor.putString("maxTextureSize", maxTextureSize + "");
            mEditor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread since it does network work, which Android disallows on the main
     * thread; a successful fetch refreshes anrWaitTime, then saved logs are posted whatever the
     * outcome.
     */
    private void getAppSetting() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccessful = new NetworkClient(mContext).getAppSetting(mPreferences);

                if (isSuccessful) {
                    anrWaitTime = mPreferences.getLong("anr_watch_time", 4000L);
                }

                postLogs();
            }
        });

        thread.start();
    }


    /**
     * Posts the stored fatal log, then the non-fatal one, in turn on one new thread; a slot whose
     * log is empty is skipped.
     */
    private void postLogs() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Global.Log("ANRPostLogs", "bef server");
                String errorString;
                String gmtTime;
                String timeZone;

                int launchCount;
                long sessionTime;
                long sceneSessionTime;
                String sceneName;
                String loadedLevel;
                String unlockedLevels;
                boolean isSuccessful;

                // This class only reads the fatal_ keys; each log is sent with the context
                // snapshot saved beside it.
                errorString = mPreferences.getString("fatal_log", "");
                if (errorString != null && !errorString.isEmpty()) {
                    gmtTime = mPreferences.getString("fatal_gmtTime", "");
                    timeZone = mPreferences.getString("fatal_timeZone", "");

                    sceneName = mPreferences.getString("current_scene_fatal", "_");
                    loadedLevel = mPreferences.getString("current_loaded_level_fatal", "-1");
                    unlockedLevels = mPreferences.getString("current_unlocked_levels_fatal", "-1");
                    launchCount = mPreferences.getInt("current_launch_count_fatal", -1);
                    sessionTime = mPreferences.getLong("session_time_fatal", 0);
                    sceneSessionTime = mPreferences.getLong("scene_session_time_fatal", 0);

                    isSuccessful = new NetworkClient(mContext).postErrorLog(mPreferences, errorString, gmtTime, timeZone, "fatal",
                            sceneName, loadedLevel, unlockedLevels, launchCount, sessionTime, sceneSessionTime);
                    // Clearing the log to an empty string after a successful post keeps it from
                    // being resent; on failure it stays for the next postLogs run.
                    if (isSuccessful) {
                        try {
                            mEditor.putString("fatal_log", "");
                            mEditor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // anr_watch_time is reread here since postErrorLog is handed the
                        // preferences.
                        anrWaitTime = mPreferences.getLong("anr_watch_time", 4000L);
                    }
                }

                // The non-fatal slot is still sent when the fatal post failed.
                errorString = mPreferences.getString("nonfatal_log", "");
                if (errorString != null && !errorString.isEmpty()) {
                    gmtTime = mPreferences.getString("nonfatal_gmtTime", "");
                    timeZone = mPreferences.getString("nonfatal_timeZone", "");

                    sceneName = mPreferences.getString("current_scene_nonfatal", "_");
                    loadedLevel = mPreferences.getString("current_loaded_level_nonfatal", "-1");
                    unlockedLevels = mPreferences.getString("current_unlocked_levels_nonfatal", "-1");
                    launchCount = mPreferences.getInt("current_launch_count_nonfatal", -1);
                    sessionTime = mPreferences.getLong("session_time_nonfatal", 0);
                    sceneSessionTime = mPreferences.getLong("scene_session_time_nonfatal", 0);

                    isSuccessful = new NetworkClient(mContext).postErrorLog(mPreferences, errorString, gmtTime, timeZone, "nonfatal",
                            sceneName, loadedLevel, unlockedLevels, launchCount, sessionTime, sceneSessionTime);
                    if (isSuccessful) {
                        try {
                            mEditor.putString("nonfatal_log", "");
                            mEditor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        anrWaitTime = mPreferences.getLong("anr_watch_time", 4000L);
                    }
                }
            }
        });

        thread.start();
    }

    private boolean isEmulator() {
        String brand = android.os.Build.BRAND;
        // Only a brand of generic, in any letter case, counts as an emulator.
        return (brand.equalsIgnoreCase("generic"));
    }


    /**
     * Return stored statistic details
     * @return String format of details
     */
    public String GetStatistics() {
        // Positional arguments fill three lines: app id, version and build code; then OS version,
        // model, maker and device type; then locale and the current anrWaitTime, with defaults
        // such as -1 where SaveStatistics has not run.
        String details = String.format("%1$s, %2$s, %3$s \n %4$s, %5$s, %6$s, %7$s \n %8$s anrTime:%9$s",
                mPreferences.getString("appId", "-1"),
                mPreferences.getString("appVersion", "Unknown"),
                mPreferences.getString("buildCode", "-1"),

                mPreferences.getString("osVersion", "-1"),

                mPreferences.getString("deviceModel", "-1"),
                mPreferences.getString("manufacture", "-1"),
                mPreferences.getString("deviceType", "-1"),

                mPreferences.getString("osLocale", "-1"),
                anrWaitTime + ""
        );

        return details;
    }


    /**
     * Test Section
     */
    /**
     * It constantly locks the main thread for a while.
     */
    public class LockerThread extends Thread {
        private Activity activity;

        LockerThread(Activity aActivity) {
            setName("APP: Locker");
            activity = aActivity;
        }


        /**
         * Holds _mutex for the life of the thread while queuing 8-second sleeps on the UI thread
         * without pause, so the UI thread stays blocked and any other taker of _mutex waits
         * forever.
         */
        public void run() {
            synchronized (_mutex) {
                while (true) {
                    TestSleep(activity);
                }
            }
        }
    }

    /**
     * Blocks the UI thread for 8000 ms, twice the default anrWaitTime, long enough for the
     * watchdog to act.
     */
    public void TestSleep(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Spins the UI thread forever, which the watchdog sees as a hang longer than any wait time.
     */
    public void InfiniteLoop(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                }
            }
        });
    }

    /**
     * Starts LockerThread, then after 1000 ms a Handler made on the UI thread tries to take _mutex
     * there; since LockerThread never releases it, the log line is not reached and the UI thread
     * hangs.
     */
    public void DeadLock(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LockerThread(activity).start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_mutex) {
                            Global.Log("ANRFailed", "There should be a dead lock before this message");
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Throws an uncaught exception on the UI thread to exercise the registered exception handler.
     */
    public void Crash(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Boom!");
            }
        });

    }

    /**
     * Division by zero raises an ArithmeticException that is caught and logged, so nothing reaches
     * the exception handler.
     */
    public void CrashCatch(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int c = 6 / 0;
                } catch (Exception e) {
                    Global.Log(e.getMessage());
                }
            }
        });
    }


    /**
     * Lock shared by LockerThread and the delayed task in DeadLock.
     */
    private final Object _mutex = new Object();

}
