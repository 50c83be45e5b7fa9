/*
 * Runs the app as a launcher start would, then prints what it ended on. It prepares the app,
 * launches MainActivity and waits for the configuration to be stored. Then, for four seconds of
 * main-looper time, it launches every activity MainActivity asked for. Finally it prints the pager
 * page, the top screen, the web page's URL, the open dialogs, selected stored settings and the
 * server's request log, and saves the main window with the latest dialog as target/start.png.
 */
package kr.co.mimetor.jenybiny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric against the app server's stand-in, as a device would
 * from its launcher, and prints what the screen shows. Run by the README's start command, not by
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // prepare cancels leftover requests, points server_url at AppRun's server and clears its
        // request log, so the log printed later holds only this run's requests.
        Context context = AppRun.prepare();
        System.out.println("App server stand-in: " + AppRun.server().baseUrl());
        MainActivity main = AppRun.launchMain();
        // waitFor idles the main looper in 20 ms steps for up to 30 s of real time. Both
        // preferences being non-empty marks the configuration as handled.
        AppRun.waitFor(() -> !Prefs.getString(context, "applogData", "").equals("")
                && !Prefs.getString(context, "inject_js_set", "").equals(""));

        // The system's part: start the screens the app asks for, and let time pass.
        Activity top = main;
        // Four passes of one looper second each. Every pass first launches all intents queued
        // through main's shadow, so screens started by a screen that just opened are picked up on
        // the next pass.
        for (int second = 0; second < 4; second++) {
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                System.out.println("Started: " + next.getComponent().getShortClassName() + " " + next.getExtras());
                // AppRun.launch holds the request queue during setup. top ends as the last screen
                // launched, or main if none was.
                top = AppRun.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // With a condition that is already true, this idles 20 ms once and returns, letting
            // work posted during the second run.
            AppRun.waitFor(() -> true);
        }

        ByappsWebView webView = main.webPageHolder.webView;
        System.out.println("Activity: " + main.getClass().getSimpleName() + ", pager page " + main.viewPager.getCurrentItem()
                + " of " + main.pagerAdapter.getCount() + (main.isFinishing() ? " (finishing)" : ""));
        System.out.println("Top screen: " + top.getClass().getSimpleName());
        System.out.println("Web page: " + shadowOf(webView).getLastLoadedUrl());
        // Only dialogs still showing are printed. The text comes from the platform message view,
        // else the app's dialogContent view, else the dialog's own string form.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View message = dialog.findViewById(android.R.id.message);
            if (message == null) message = dialog.findViewById(R.id.dialogContent);
            System.out.println("Dialog: " + (message instanceof TextView ? ((TextView) message).getText() : dialog));
        }
        System.out.println("Configuration stored:");
        for (String key : new String[]{"app_uid", "cookie", "homeurl", "app_landing", "tab_menu_sets", "settings_menu", "appShortcut",
                "splash", "newsplash", "updatever", "expire", "public_ip", "retarget", "retarget_no", "inject_js_set"}) {
            // Reads straight from the "jenybiny" preferences file; a missing key prints null.
            Object value = context.getSharedPreferences("jenybiny", Context.MODE_PRIVATE).getAll().get(key);
            System.out.println("  " + key + " = " + value);
        }
        // An empty filter lists the requests of every path.
        System.out.println("Requests the app made: " + AppRun.server().requests(""));

        View screen = main.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this needs the window laid out,
        // which the launch's setup does.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // Centres the dialog over the screen: a 1080x1920 screen with a 900x600 dialog
            // translates by (90, 660).
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The target directory must exist in the working directory, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
