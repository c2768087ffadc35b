package com.lansario;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.gs.gangster.crime.auto.theft.crime.city.game.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Unity game's side (Unity is not rebuilt): Robolectric starts the app from its manifest, then this
 * does the calls the game's C# scripts make. Run by name, with the crash-report server of stubs/ running:
 * mvn -B test -Dtest=UnityHostExample -Dcrash.reports.url=http://127.0.0.1:8080/wits/crash/
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityInitializer initializer = UnityInitializer.getInstance(context);

        // The real application id is passed, so the statistics carry the built package's name.
        initializer.SaveStatistics("device-42", BuildConfig.APPLICATION_ID, 4096, 8, "ARM64 FP ASIMD AES",
                2400, 1080, 420f, "Mali-G78", "ARM", 2048, 8192);
        initializer.CurrentLoadedScene(game, "city_level", "3", "7");
        System.out.println("GetStatistics: " + initializer.GetStatistics());

        initializer.PostNonFatalError("NullReferenceException: Car.Update (ignored: within 30 s of start)");
        // Real time must pass, because the 30 s throttle counts from the app start.
        Thread.sleep(30000);
        initializer.PostNonFatalError("NullReferenceException: Car.Update");

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFERENCES_FILE", Context.MODE_PRIVATE);
        // An empty log means the report was posted and cleared. There is no timeout here.
        while (!preferences.getString("nonfatal_log", "").isEmpty()) {
            Thread.sleep(100);
        }
        Thread.sleep(100);   // postLogs reads the new anr_watch_time right after clearing the report
        System.out.println("GetStatistics: " + initializer.GetStatistics());

        // CrashCatch does not throw (see AnrReporterTest), so the run ends normally.
        initializer.CrashCatch(game);
    }
}
