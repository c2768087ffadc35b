/*
 * Drives the crash and ANR reporter through the app's own start-up. A loopback HTTP server is
 * started once for the whole class; it queues every request as "page body" and answers with the
 * current reply, which the app takes as its settings. setUp waits until the start's settings fetch
 * has been applied. tearDown restores the default handler, clears UnityInitializer's singleton
 * through reflection, resets the reply and empties the queue. Because of this, each test begins
 * from a fresh start with a watch time of 6000. The helpers poll with timeouts instead of sleeping
 * for fixed times.
 */
package com.lansario;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Process;

import com.lansario.utilities.NetworkClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The reporter as the app joins it: Robolectric starts AnrApplication from the manifest, and the
 * reports go to a crash-report server on 127.0.0.1 that answers every request with {@link #reply}.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrReporterTest {
    /**
     * The queue is static because the single server handler serves every test. tearDown empties it
     * so that requests left over from one test cannot satisfy the next.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * The field is volatile because server threads read it while test threads change it. The value
     * "6000;" becomes an anr_watch_time of 6000 ms.
     */
    private static volatile String reply = "6000;";
    private static HttpServer server;

    private Application app;
    private SharedPreferences preferences;
    private UnityInitializer initializer;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String settingsRequest;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wits/crash/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is kept, e.g. "/wits/crash/posterror.php" becomes
            // "posterror.php", followed by a space and the raw form body.
            requests.add(path.substring(path.lastIndexOf('/') + 1) + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] answer = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The property is set before any test's app start, which is what points the app's requests
        // at this server.
        System.setProperty("crash.reports.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/wits/crash/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("SHARED_PREFERENCES_FILE", Context.MODE_PRIVATE);
        // After tearDown has cleared the singleton, this returns the instance created by this
        // test's app start.
        initializer = UnityInitializer.getInstance(app);
        // the start's settings fetch has finished
        settingsRequest = awaitRequest("getAppSetting.php");
        // Waiting for anrTime:6000 makes sure the settings reply has been applied before the test
        // begins.
        await(() -> initializer.GetStatistics().endsWith("anrTime:6000"));
    }

    @After
    public void tearDown() throws Exception {
        // The fatal-crash test replaces the process-wide handler, so the previous one is put back
        // here.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        // the next test's app start makes its own UnityInitializer
        Field instance = UnityInitializer.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the target object is null.
        instance.set(null, null);
        reply = "6000;";
        requests.clear();
    }

    @Test
    public void appStartCountsTheLaunchAndFetchesTheSettings() {
        assertTrue(app instanceof AnrApplication);
        assertEquals("application_", preferences.getString("current_scene_name", ""));
        assertEquals(1, preferences.getInt("current_launch_count", 0));
        assertEquals("&appId=-1", settingsRequest);
        assertEquals(6000L, preferences.getLong("anr_watch_time", 0));
        assertTrue(initializer.GetStatistics().endsWith("anrTime:6000"));
    }

    @Test
    public void settingsReplyOfZeroOr800OrLessChangesNothing() {
        NetworkClient client = new NetworkClient(app);
        // Going by the test's name, a reply of "0", or any value up to 800, is ignored:
        // getAppSetting still returns true, and the 6000 from setUp remains.
        reply = "0";
        assertTrue(client.getAppSetting(preferences));
        reply = "800;";
        assertTrue(client.getAppSetting(preferences));
        assertEquals(6000L, preferences.getLong("anr_watch_time", 0));
    }

    @Test
    public void statisticsCarryTheAppIdAndThePackageVersion() {
        initializer.SaveStatistics("device-1", "com.example.game", 4096, 8, "ARM64", 1920, 1080, 420f,
                "Mali-G78", "ARM", 2048, 8192);
        // The package name that was passed in is followed by the package's version name and
        // version code.
        assertTrue(initializer.GetStatistics().startsWith("com.example.game, 1.0.9, 9 "));
    }

    @Test
    public void currentLoadedSceneStoresTheSceneAndRestartsItsTimer() throws Exception {
        long sceneStart = preferences.getLong("scene_session_time", 0);
        // The short sleep keeps the new scene start strictly later than the old one, even on a
        // coarse clock.
        Thread.sleep(5);
        initializer.CurrentLoadedScene(activity(), "level_2", "2", "3");
        assertEquals("level_2", preferences.getString("current_scene_name", ""));
        assertEquals("2", preferences.getString("current_loaded_level", ""));
        assertEquals("3", preferences.getString("current_unlocked_levels", ""));
        assertTrue(preferences.getLong("scene_session_time", 0) > sceneStart);
    }

    @Test
    public void nonFatalReportIsPostedWithItsSceneThenClearedAndThrottled() throws Exception {
        initializer.PostNonFatalError("too soon");   // within 30 s of the start
        assertNoReport();
        // A throttled report is not stored for later either.
        assertEquals("", preferences.getString("nonfatal_log", ""));

        initializer.CurrentLoadedScene(activity(), "level_3", "3", "5");
        pretendThirtySecondsPassed();
        // Replying 7000 to the post lets the check at 283 show that a report's answer also updates
        // the watch time.
        reply = "7000;";
        // The trace contains '&', '=', '+' and a newline, so it only survives the trip if it is
        // URL-encoded and decoded by field().
        String trace = "NullReferenceException: a & b = c + d\n  at Player.Update () [0x00001] in <a1b2>:0";
        initializer.PostNonFatalError(trace);
        String report = awaitRequest("posterror.php");
        assertEquals("nonfatal", field(report, "errorType"));
        assertEquals(trace, field(report, "error_log"));
        assertEquals("level_3", field(report, "sceneName"));
        assertEquals("3", field(report, "loadedLevel"));
        assertEquals("5", field(report, "unlockedLevels"));
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long reported = gmt.parse(field(report, "utcTime")).getTime();
        // Being within a minute of now shows that utcTime is the current GMT time and not the
        // local time.
        assertTrue(Math.abs(System.currentTimeMillis() - reported) < 60000);
        // The "x" default means only a stored empty value passes this check; a missing key does
        // not count as cleared.
        await(() -> preferences.getString("nonfatal_log", "x").isEmpty());
        await(() -> initializer.GetStatistics().endsWith("anrTime:7000"));

        initializer.PostNonFatalError("again");   // within 30 s of the last report
        assertNoReport();
        assertEquals("", preferences.getString("nonfatal_log", ""));
    }

    @Test
    public void withoutNetworkTheReportStaysStored() throws Exception {
        // The Robolectric shadow reports no active network, so the report must wait in the
        // preferences.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        pretendThirtySecondsPassed();
        initializer.PostNonFatalError("offline");
        assertNoReport();
        assertEquals("offline", preferences.getString("nonfatal_log", ""));
    }

    @Test
    public void fatalCrashIsStoredHandedOnAndPostedAtTheNextStart() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // This stands for the handler that existed before, and it records what MyExceptionHandler
        // hands on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        MyExceptionHandler.setHandler(app);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The second setHandler call must leave the installed instance in place.
        MyExceptionHandler.setHandler(app);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

        initializer.CurrentLoadedScene(activity(), "garage", "2", "4");
        Thread game = new Thread(() -> {
            throw new IllegalStateException("engine stalled");
        });
        game.start();
        // The join makes sure the uncaught exception has been fully handled on the game thread,
        // including the synchronous commit, before the stored keys are checked.
        game.join();

        assertEquals(1, handedOn.size());
        assertTrue(preferences.getString("fatal_log", "").contains("IllegalStateException: engine stalled"));
        assertTrue(preferences.getString("fatal_gmtTime", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("garage", preferences.getString("current_scene_fatal", ""));
        assertEquals("2", preferences.getString("current_loaded_level_fatal", ""));
        // The count is 1 because this test's app start was the first launch recorded in its
        // preferences.
        assertEquals(1, preferences.getInt("current_launch_count_fatal", -1));

        initializer.StartListening("application_", "-1", "-1");   // the next start
        String report = awaitRequest("posterror.php");
        assertEquals("fatal", field(report, "errorType"));
        assertEquals("garage", field(report, "sceneName"));
        assertTrue(field(report, "error_log").contains("engine stalled"));
        await(() -> preferences.getString("fatal_log", "x").isEmpty());
    }

    @Test
    public void watchdogWaitsForTheAnrWaitTimeThenKillsTheProcess() throws Exception {
        Field field = UnityInitializer.class.getDeclaredField("anrWatchDog");
        field.setAccessible(true);
        // The watchdog is a private thread that has not been started, so it is taken out through
        // reflection.
        Thread watchDog = (Thread) field.get(initializer);
        long started = System.currentTimeMillis();
        watchDog.start();   // past the package check; the main looper stays frozen while this thread sleeps
        // The loop polls every 50 ms and gives up after 10 s.
        while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() - started < 10000) {
            Thread.sleep(50);
        }
        long waited = System.currentTimeMillis() - started;
        // The thread is interrupted so it cannot outlive the test.
        watchDog.interrupt();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // At least 6000 ms must pass, which is the watch time set by setUp's reply, before the
        // kill.
        assertTrue("killed after " + waited + " ms", waited >= 6000);
    }

    @Test
    public void crashRaisesBoomAndCrashCatchDoesNot() {
        Activity activity = activity();
        initializer.CrashCatch(activity);
        assertEquals("Boom!", assertThrows(RuntimeException.class, () -> initializer.Crash(activity)).getMessage());
    }

    private static Activity activity() {
        // setup() runs the activity through create, start and resume, so it is a live activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void pretendThirtySecondsPassed() throws Exception {
        Field last = UnityInitializer.class.getDeclaredField("lastNonFatalCrashTime");
        last.setAccessible(true);
        // Setting the time 31 s back puts it just past the 30 s throttle, without waiting for real
        // time to pass.
        last.setLong(initializer, System.currentTimeMillis() - 31000);
    }

    /** The body of the next request to that page; other requests are passed over. */
    private static String awaitRequest(String page) throws InterruptedException {
        // Each poll waits up to 10 s. Requests for other pages are taken off the queue and
        // dropped, e.g. "posterror.php &a=1" returns "&a=1" for "posterror.php".
        for (String request; (request = requests.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (request.startsWith(page + " ")) {
                return request.substring(page.length() + 1);
            }
        }
        throw new AssertionError("no request to " + page);
    }

    private static void assertNoReport() throws InterruptedException {
        String request;
        // The queue is drained until it has been quiet for 1 s, and any report found fails the
        // test. Other requests drained here are lost to later awaitRequest calls.
        while ((request = requests.poll(1, TimeUnit.SECONDS)) != null) {
            assertTrue(request, !request.startsWith("posterror.php "));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop checks up to 100 times, 100 ms apart, so it waits at most about 10 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A value of a report: the body is a form, "&key=value&key=value ...", each value URL-encoded. */
    private static String field(String body, String key) {
        // For the body "&errorType=nonfatal&sceneName=level_3" and the key "sceneName",
        // "&sceneName=" is found at 19. Then start becomes 19 + 9 + 2 = 30, no later '&' exists,
        // and the result is "level_3". A '&' inside a value arrives as %26, so it cannot cut the
        // value short.
        int start = body.indexOf("&" + key + "=");
        assertTrue(key, start >= 0);
        start += key.length() + 2;
        int end = body.indexOf("&", start);
        return URLDecoder.decode(body.substring(start, end < 0 ? body.length() : end), UTF_8);
    }
}
