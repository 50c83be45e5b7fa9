package kr.co.mimetor.jenybiny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/**
 * Runs the app against the app server's stand-in, one for the whole test run (Define reads the
 * server base once).
 */
public class AppRun {
    private static AppServer server;

    public static AppServer server() {
        if (server == null) {
            try {
                server = new AppServer(Paths.get("stubs/appserver/data")).start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /**
     * Cancels the app's open requests, so that none answers into another test. Each test class
     * calls it after each test too: an answer that came after the test would be handed to the
     * app while the next test is being set up.
     */
    public static void cancelRequests() {
        VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).getRequestQueueInstance().cancelAll(request -> true);
    }

    /**
     * Points the app at the stand-in and gives the device its id. The requests a test before
     * left open are cancelled, so that none answers into this one.
     */
    public static Context prepare() {
        Context context = RuntimeEnvironment.getApplication();
        cancelRequests();
        Prefs.putString(context, "server_url", server().baseUrl());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        server().clearRequests();
        return context;
    }

    /**
     * Starts MainActivity with the intent the launcher sends.
     */
    public static MainActivity launchMain() {
        Context context = RuntimeEnvironment.getApplication();
        return launch(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Starts an activity as the system does. A device shows the window in the same step as it
     * resumes the activity, so the requests wait until then: Robolectric runs the main thread
     * between the two.
     */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        RequestQueue queue = VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).getRequestQueueInstance();
        queue.stop();
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        queue.start();
        return activity;
    }

    /**
     * Starts the next screen the app asked for, which must be of the given class.
     */
    public static <T extends Activity> T startNext(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + ", started " + intent);
        }
        return launch(activityClass, intent);
    }

    /**
     * Lets time pass on the main thread, as fast as on the clock, until the condition holds,
     * while the app's requests go on in the background.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
