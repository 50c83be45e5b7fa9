/*
 * Starts MainActivity against the server's app_log configuration. It checks what the start stores
 * and shows: preferences, the cookie, pager pages, shortcuts, dialogs, and the splash and popup
 * screens. start() waits until the stored configuration and the injected script set are both
 * saved. Later tests pass handleInitResponse variations of the stored response built by
 * changedResponse, so each reacts to a few changed fields within an otherwise complete
 * configuration.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/**
 * The start and the configuration, and the popup banners.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Set by each test from AppRun.prepare, before start() or changedResponse read preferences
     * through it.
     */
    private Context context;

    @After
    public void resetServer() {
        AppRun.cancelRequests();
        // Clears the config keys that tests set on the server, so the next test starts without
        // them.
        for (String key : new String[]{"app_landing", "msg", "msg_pop"}) AppRun.server().setConfig(key, null);
    }

    private MainActivity start() {
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> !Prefs.getString(context, "applogData", "").equals("")
                && !Prefs.getString(context, "inject_js_set", "").equals(""));
        return main;
    }

    /**
     * The stored configuration as a test's own app_log response, with some fields changed.
     */
    private String changedResponse(String... keyValues) throws Exception {
        JSONObject json = new JSONObject(Prefs.getString(context, "applogData", ""));
        JSONObject result = json.getJSONArray("result").getJSONObject(0);
        // Arguments come in key, value pairs written into result[0]. For example, ("expire", "N",
        // "updatever", "0.9.9") sets both fields; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) result.put(keyValues[i], keyValues[i + 1]);
        return json.toString();
    }

    private String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContent)).getText().toString();
    }

    @Test
    public void startAppliesTheServersConfiguration() throws Exception {
        context = AppRun.prepare();
        AppRun.server().setConfig("msg", "오늘의 소식");
        AppRun.server().setConfig("msg_pop", "1");
        // An empty file in the cache directory that the start must remove, as asserted below.
        File cached = new File(context.getCacheDir(), "page.cache");
        cached.createNewFile();
        MainActivity main = start();
        String base = AppRun.server().baseUrl();

        Map<String, String> log = AppRun.server().requests("app_log.php").get(0);
        assertEquals("a1b2c3d4e5f6", log.get("app_uid"));
        assertEquals("1.0.0", log.get("app_ver"));
        assertEquals("kr.co.mimetor.jenybiny", log.get("app_package"));
        assertEquals("dau_mau", log.get("dau_mau"));
        assertEquals("a1b2c3d4e5f6", Prefs.getString(context, "app_uid", ""));
        // On a first start the shop's address is not known yet: the cookie goes to the default one.
        assertTrue(CookieManager.getInstance().getCookie(context.getString(R.string.home_url)).contains("bars_uuid=a1b2c3d4e5f6"));

        assertEquals(base + "/shop/index.html", Prefs.getString(context, "homeurl", ""));
        assertEquals("Y", Prefs.getString(context, "app_landing", ""));
        assertEquals(1, Prefs.getInt(context, "splash_showtime", 0));
        assertTrue(Prefs.getBoolean(context, "finish_popup", false));
        // The address the server saw the request come from.
        assertEquals("127.0.0.1", Prefs.getString(context, "public_ip", ""));
        assertEquals(2, main.viewPager.getAdapter().getCount());
        assertEquals(base + "/shop/index.html", shadowOf(main.webPageHolder.webView).getLastLoadedUrl());
        assertEquals(1, Prefs.getInt(context, "badge_push", 0));
        assertTrue(Prefs.getString(context, "inject_js_set", "").contains("jsapi-20250601-01"));
        // The start registers three dynamic shortcuts.
        assertEquals(3, context.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        assertFalse(cached.exists());

        AlertDialog serviceEnd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.service_end), shadowOf(serviceEnd).getMessage().toString());
        // With msg_pop set, the server's msg text appears in the main page's popup dialog.
        assertEquals("오늘의 소식", ((TextView) main.popupDialog.findViewById(R.id.dialogContent)).getText().toString());

        SplashActivity splash = AppRun.startNext(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With splash_showtime at 1, one second is enough for the splash to finish.
        assertTrue(splash.isFinishing());
        assertFalse(ByappsApplication.isRunning);
    }

    @Test
    public void withoutLandingTheWebPageStandsAlone() {
        context = AppRun.prepare();
        AppRun.server().setConfig("app_landing", "N");
        MainActivity main = start();
        // Without landing, the pager has only the web page and no landing fragment.
        assertEquals(1, main.viewPager.getAdapter().getCount());
        assertNull(main.pagerAdapter.getLandingFragment());
    }

    @Test
    public void updateDialogComesOnlyBehindTheExpiryCheck() throws Exception {
        context = AppRun.prepare();
        MainActivity main = start();

        main.handleInitResponse(changedResponse("updatever", "1.0.10"));
        // A newer version alone shows no update dialog, because the expiry field is not N.
        assertFalse(main.activeDialog != null && main.activeDialog.isShowing());

        main.handleInitResponse(changedResponse("expire", "N", "updatever", "0.9.9"));
        // Expiry N with an older version shows no dialog either.
        assertFalse(main.activeDialog != null && main.activeDialog.isShowing());

        main.handleInitResponse(changedResponse("expire", "N", "updatever", "1.0.10"));
        // Only expiry N together with a newer version shows the update dialog.
        assertTrue(main.activeDialog.isShowing());
        assertEquals(context.getString(R.string.update_version, "1.0.10"), dialogText());
    }

    @Test
    public void newsAndCouponBadgesFollowTheServersStamps() throws Exception {
        context = AppRun.prepare();
        MainActivity main = start();
        assertEquals("3", Prefs.getString(context, "newnews", ""));

        main.handleInitResponse(changedResponse("newnews", "4", "newcoupon", "2", "newpush", "8"));
        // A newnews stamp above the stored 3 marks news as new. In the same response, newpush 8
        // raises badge_push to 2 and newcoupon 2 leaves badge_coupon at 0.
        assertEquals(1, Prefs.getInt(context, "badge_news", 0));
        assertEquals(0, Prefs.getInt(context, "badge_coupon", 0));
        assertEquals(2, Prefs.getInt(context, "badge_push", 0));

        main.handleInitResponse(changedResponse("newnews", "4", "newpush", "8"));
        // The same newnews stamp, now already stored, clears the news badge, while the push badge
        // stays at 2.
        assertEquals(0, Prefs.getInt(context, "badge_news", 0));
        assertEquals(2, Prefs.getInt(context, "badge_push", 0));
    }

    @Test
    public void badJsonFallsBackToTheStoredConfiguration() throws Exception {
        context = AppRun.prepare();
        MainActivity main = start();
        Prefs.putString(context, "homeurl", "changed");

        // A body that is not JSON makes the handler reapply the stored configuration, which
        // restores homeurl.
        main.handleInitResponse("<html>server error</html>");
        assertEquals(AppRun.server().baseUrl() + "/shop/index.html", Prefs.getString(context, "homeurl", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startPopupReportsItsClickAndOpensItsTarget() {
        context = AppRun.prepare();
        MainActivity main = start();
        AppRun.startNext(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PopBannerActivity popup = AppRun.startNext(PopBannerActivity.class);
        View gif = popup.findViewById(R.id.pop_banner_gif);
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.pop_banner).getVisibility());
        // The gif loads asynchronously, so the test waits for the drawable rather than asserting
        // it at once.
        AppRun.waitFor(() -> ((ImageView) gif).getDrawable() instanceof Animatable);

        gif.performClick();
        AppRun.waitFor(() -> !AppRun.server().requests("app_popup.php").isEmpty());
        assertEquals("click_pop", AppRun.server().requests("app_popup.php").get(0).get("op"));
        assertEquals("101", AppRun.server().requests("app_popup.php").get(0).get("idx"));
        // The popup's target loads in the web page, the pager moves to it, and the popup closes.
        assertEquals(AppRun.server().baseUrl() + "/shop/event.html", shadowOf(main.webPageHolder.webView).getLastLoadedUrl());
        assertEquals(1, main.viewPager.getCurrentItem());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void notTodayKeysKeepStartAndExitPopupsApart() {
        context = AppRun.prepare();
        MainActivity main = start();
        AppRun.startNext(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopBannerActivity popup = AppRun.startNext(PopBannerActivity.class);
        popup.findViewById(R.id.closeTodayBtn).performClick();
        // Closing the start popup for today stores today's date under notToday only, leaving the
        // exit popup's key empty.
        assertEquals(AppUtils.getTodayDateString(), Prefs.getString(context, "notToday", ""));
        assertEquals("", Prefs.getString(context, "notToday_rp", ""));

        // Back on the landing page: the first press warns, the second opens the exit popup.
        main.onBackPressed();
        assertEquals(context.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        PopBannerActivity exit = AppRun.startNext(PopBannerActivity.class);
        // The exit popup's close button reads as quit.
        assertEquals(context.getString(R.string.quit), ((TextView) exit.findViewById(R.id.closePopBtn)).getText().toString());
        exit.findViewById(R.id.closeTodayBtn).performClick();
        // The exit popup has its own key, notToday_rp.
        assertEquals(AppUtils.getTodayDateString(), Prefs.getString(context, "notToday_rp", ""));
        assertTrue(exit.isFinishing());

        // A new start today shows neither popup.
        main.handleInitResponse(Prefs.getString(context, "applogData", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // peekNextStartedActivity leaves the queue untouched, so the check below still sees any
        // started activity.
        assertNotEquals(PopBannerActivity.class.getName(), String.valueOf(shadowOf(main).peekNextStartedActivity()));
        main.onBackPressed();
        main.onBackPressed();
        // Two back presses now start nothing, because the exit popup is suppressed for today.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
