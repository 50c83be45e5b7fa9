/*
 * Opens each screen the way its caller does, and checks that the screen's layout inflated by
 * finding one of its views. AppRun.startNext launches the next started-activity intent that
 * Robolectric recorded. Each startNext must therefore follow the action that starts that screen,
 * in the same order.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The launcher's start, and every other screen opened from the intent its caller sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void cancelRequests() {
        // Cancels pending Volley requests after each test, so none finishes during the next one.
        AppRun.cancelRequests();
    }

    /**
     * Finds a settings row by the type field of its adapter item.
     */
    private static int rowOfType(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuAdapter) list.getAdapter()).getItem(i).get("type").equals(type)) return i;
        }
        // Throwing here names the missing type, instead of clicking position -1.
        throw new AssertionError("no " + type + " row");
    }

    @Test
    public void launcherStartShowsPagerAndWebPage() {
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> main.webPageHolder != null && main.webPageHolder.webView != null);

        // Two pages: landing and web page, with the landing page shown first.
        assertEquals(2, main.viewPager.getAdapter().getCount());
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(AppRun.server().baseUrl() + "/shop/index.html", shadowOf(main.webPageHolder.webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void everyScreenOpensFromItsCaller() {
        Context context = AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> main.webPageHolder != null && main.webPageHolder.webView != null);

        assertNotNull(AppRun.startNext(SplashActivity.class).findViewById(R.id.splashImage));
        // Advancing the main looper's clock lets the splash's delayed hand-off start the next
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The splash hands on to the agreement check, which shows the Korean notice first.
        assertNotNull(AppRun.startNext(NoticeActivity.class).findViewById(R.id.confirmBtn));
        assertNotNull(AppRun.startNext(PopBannerActivity.class).findViewById(R.id.pop_banner_gif));

        main.webPageHolder.webView.openSettings();
        SettingsActivity settings = AppRun.startNext(SettingsActivity.class);
        ListView rows = settings.findViewById(R.id.listview);
        settings.openNotiSettings();
        assertNotNull(AppRun.startNext(NotiSettingsActivity.class).findViewById(R.id.listview));
        // performItemClick with a null view still runs the list's item click listener for that
        // position.
        rows.performItemClick(null, rowOfType(rows, "lang"), 0);
        assertNotNull(AppRun.startNext(LangSettingsActivity.class).findViewById(R.id.listview));
        rows.performItemClick(null, rowOfType(rows, "debug"), 0);
        assertNotNull(AppRun.startNext(SettingsDebugActivity.class).findViewById(R.id.listview));
        settings.goLogin();
        assertNotNull(AppRun.startNext(LoginActivity.class).findViewById(R.id.user_id));

        main.openPopupUrl(Define.SERVER_URL + "/API6.1/news_feed.php");
        assertNotNull(AppRun.startNext(WebviewActivity.class).findViewById(R.id.webview));
        main.openNaverShopping();
        assertNotNull(AppRun.startNext(ShoppingLive.class).findViewById(R.id.webview));

        // A push sent with these arguments starts the push popup screen rather than only posting a
        // notification.
        AppUtils.pushManager.sendNotification(context, "notice", "title", "", "message", "Y", "", "", "", "7", 0, null, "");
        assertNotNull(AppRun.startNext(PushPopupActivity.class).findViewById(R.id.msg));
    }
}
