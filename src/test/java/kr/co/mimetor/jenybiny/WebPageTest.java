/*
 * Robolectric tests that start MainActivity against the test app server through AppRun and drive
 * its web page: the tab menu and keyboard, banner links, schemes, popup WebviewActivity pages, the
 * back-press sequence, file choosing and uploads, and app shortcuts. start() prepares and launches
 * the app, waits for the web view, then empties the queue of started activities, so next() and
 * AppRun.startNext read only what the test itself starts. recordPosts wraps the web view's
 * provider to capture POSTs, and request builds the link requests handed to
 * shouldOverrideUrlLoading. The server is shared by the whole run, so each test resets the config
 * keys it changed.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop's web page: its tab menu, links and schemes, popup pages, back press, file upload and
 * shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Runs after each test: a request still open would answer into the next test, and appshortcut
     * is set back because the shared server would otherwise keep the shortcut test's list.
     */
    @After
    public void cancelRequests() {
        AppRun.cancelRequests();
        AppRun.server().setConfig("appshortcut", null);
    }

    /** The gallery's stand-in: every picture's _data is this path or address. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each upload case sets it before
         * the pick it answers.
         */
        static String data;

        @Override public boolean onCreate() { return true; }
        /**
         * One row whatever the uri, selection or order; the row holds a single value, so it fits a
         * projection of one column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{data});
            return c;
        }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Launches as the launcher does and waits until the web page holder has its web view.
     */
    private static MainActivity start() {
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> main.webPageHolder != null && main.webPageHolder.webView != null);
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        return main;
    }

    private static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Moves the main looper's clock by ms and runs what falls due; no real time passes, unlike
     * AppRun.waitFor, so a background request may still be open afterwards.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String base() {
        return AppRun.server().baseUrl();
    }

    /** Records the web view's POSTs ({url, body}), which the shadow lets through unseen. */
    private static List<String[]> recordPosts(WebView view) {
        List<String[]> posts = new ArrayList<>();
        // mProvider is what the WebView delegates its work to; the proxy logs postUrl's url and
        // body, then forwards every call, postUrl included, to the old provider so the shadow's
        // behaviour stays as before.
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (p, m, args) -> {
                    // args[1] is the POST body, turned into text with the platform's default
                    // charset.
                    if (m.getName().equals("postUrl")) posts.add(new String[]{(String) args[0], new String((byte[]) args[1])});
                    return m.invoke(provider, args);
                }));
        return posts;
    }

    /**
     * A main-frame GET with a user gesture and no headers, like the request a tapped link gives
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void webPageShowsTabMenuKeyboardBannerLinkAndInjectsScript() {
        // The server puts its base url in place of {{BASE}}, as the loaded url below shows. The
        // three items are name{}url{}icon, name{}scheme, and a bare name.
        AppRun.server().setConfig("tab_menu_set", "알림{}{{BASE}}/API6.1/push_feed.php{}{{BASE}}/img/tab_home.png{|}설정{}byapps://showSettings{|}홈{|}");
        // The finally block takes the menu out again, so the later tests do not get it.
        try {
            MainActivity main = start();
            ByappsWebView web = main.webPageHolder.webView;
            TabMenu tabs = main.webPageHolder.tabMenu;
            // Items split at "{|}" and "{}"; the empty one after the last "{|}" is skipped.
            assertEquals(3, tabs.getChildCount());
            assertEquals("알림", text(tabs.getChildAt(0), R.id.tabMenuName));
            assertEquals("홈", text(tabs.getChildAt(2), R.id.tabMenuName));
            // The first start counts one new push: the push feed and the settings show it.
            assertEquals("1", text(tabs.getChildAt(0), R.id.tabMenuBadge));
            assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.tabMenuBadge).getVisibility());
            assertEquals(View.GONE, tabs.getChildAt(2).findViewById(R.id.tabMenuBadge).getVisibility());

            // Starting from the landing page shows that a tab's tap also brings the web page, item
            // 1, to the front.
            main.viewPager.setCurrentItem(0);
            tabs.getChildAt(0).performClick();
            assertEquals(base() + "/API6.1/push_feed.php", shadowOf(web).getLastLoadedUrl());
            assertEquals(1, main.viewPager.getCurrentItem());
            tabs.getChildAt(2).performClick(); // no url: the home page
            assertEquals(base() + "/shop/index.html", shadowOf(web).getLastLoadedUrl());

            // The keyboard hides the menu and locks scrolling; hiding it restores both.
            ViewGroup content = main.findViewById(android.R.id.content);
            View keys = null;
            // The KeyboardStateView is found by its type among the content view's children.
            for (int i = 0; i < content.getChildCount(); i++)
                if (content.getChildAt(i) instanceof KeyboardStateView) keys = content.getChildAt(i);
            // The first layout has an old height of 0 and is ignored; going from 2000 to 1200 at
            // the same width counts as the keyboard shown, and going back to 2000 as the keyboard
            // hidden.
            keys.layout(0, 0, 1000, 2000);
            keys.layout(0, 0, 1000, 1200);
            assertEquals(View.GONE, tabs.getVisibility());
            assertTrue(web.scrollLocked);
            keys.layout(0, 0, 1000, 2000);
            assertEquals(View.VISIBLE, tabs.getVisibility());
            assertFalse(web.scrollLocked);

            // A banner link posts its rid to the banner-point page.
            List<String[]> posts = recordPosts(web);
            // True means the app handled bannerLink itself instead of letting the page load it.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("byapps://bannerLink?77")));
            assertEquals(Define.SERVER_URL + "/API6.1/check_banner_point.php", posts.get(0)[0]);
            // The device id given in AppRun.prepare travels as app_uid, and the text after ?
            // becomes rid.
            assertTrue(posts.get(0)[1], posts.get(0)[1].contains("&app_uid=a1b2c3d4e5f6&") && posts.get(0)[1].endsWith("&rid=77"));
            // Without a query the link still posts, with nothing after rid=.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("byapps://bannerLink")));
            assertTrue(posts.get(1)[1], posts.get(1)[1].endsWith("&rid="));

            // The start downloaded the inject script; every finished page gets it.
            assertEquals(1, AppRun.server().requests("/API6.1/app_script.php").size());
            // Waits for scriptLatest before finishing a page, so the script evaluated next is the
            // downloaded one.
            AppRun.waitFor(() -> web.scriptLatest);
            shadowOf(web).getWebViewClient().onPageFinished(web, base() + "/shop/index.html");
            // The last evaluated script carries the marker of the downloaded script.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("jsapi-20250601-01"));
            // A release build has no test panel.
            assertEquals(View.GONE, main.findViewById(R.id.fragment_main_testLayout).getVisibility());
            assertFalse(main.findViewById(R.id.fragment_main_test_down_scriptTextView).hasOnClickListeners());
        } finally {
            AppRun.server().setConfig("tab_menu_set", null);
        }
    }

    /** A sandbox of its own (the package holds no class), so that Define reads app_dev afresh. */
    @Test
    @Config(instrumentedPackages = "kr.co.mimetor.jenybiny.devbuild")
    public void devBuildShowsTestPanel() {
        // Set before start(), since Define reads app_dev once in this sandbox.
        Prefs.putString(app(), "app_dev", "DEV");
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_main_testLayout).getVisibility());
        // A DEV build asks for the DEV script file instead of the release one.
        AppRun.waitFor(() -> AppRun.server().requests("app_script.DEV.php").size() == 1);
        // Clearing the stored script lets the wait below see the panel's download replace it.
        Prefs.putString(app(), "inject_js_set", "");
        main.findViewById(R.id.fragment_main_test_down_scriptTextView).performClick();
        // (DEV) in the stored script marks the DEV download.
        AppRun.waitFor(() -> Prefs.getString(app(), "inject_js_set", "").contains("(DEV)"));
        main.findViewById(R.id.fragment_main_test_show_deviceTextView).performClick();
        // The device panel's dialog lists the app uid given in AppRun.prepare.
        assertEquals("appUid:a1b2c3d4e5f6\n\ndeviceId: ", ((MessageDialog) ShadowDialog.getLatestDialog()).getContent());
    }

    @Test
    public void schemesAndLinksReachTheirHandlers() throws Exception {
        MainActivity main = start();
        ByappsWebView web = main.webPageHolder.webView;
        ShadowWebView page = shadowOf(web);
        // Recording starts here, so posts.get(0) below is the post of handleSchemeWithParams.
        List<String[]> posts = recordPosts(web);

        main.handleScheme("byapps://js_history.back()");
        assertEquals("history.back()", page.getLastEvaluatedJavascript());
        // A file in the cache directory shows that clearCache empties that directory as well as
        // the web view's cache.
        File cached = new File(main.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        main.handleScheme("byapps://clearCache");
        assertTrue(page.wasClearCacheCalled());
        assertFalse(cached.exists());
        assertEquals(main.getString(R.string.clear_cache), ShadowToast.getTextOfLatestToast());
        main.handleScheme("byapps://deBug");
        assertEquals("Debugging Enabled", ShadowToast.getTextOfLatestToast());
        // showSettings starts SettingsActivity.
        main.handleScheme("byapps://showSettings");
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());

        // Other byapps:// links are the http page of the same address, brought to front.
        main.viewPager.setCurrentItem(0);
        main.handleScheme(base().replace("http://", "byapps://") + "/shop/event.html");
        assertEquals(base() + "/shop/event.html", page.getLastLoadedUrl());
        assertEquals(1, main.viewPager.getCurrentItem());
        // With params the page is POSTed instead of loaded with GET, so it shows up as url and
        // body in the recorded posts.
        main.handleSchemeWithParams(base() + "/shop/product.html", "no=7");
        assertArrayEquals(new String[]{base() + "/shop/product.html", "no=7"}, posts.get(0));

        // The page's own links: http stays in the page, other schemes go to their apps.
        WebViewClient client = page.getWebViewClient();
        // False lets the web view load the http link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(base() + "/shop/cart.html")));
        // tel: is handed to another activity with the link as its data, and the page does not load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:0212345678")));
        assertEquals(Uri.parse("tel:0212345678"), next().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, request("byapps://js_go()")));
        assertEquals("go()", page.getLastEvaluatedJavascript());

        // A push's link, and an action left for the next resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent().putExtra("openurl", base() + "/shop/coupon.html"));
        assertEquals(base() + "/shop/coupon.html", page.getLastLoadedUrl());
        // pendingAction is static and is carried out on the next resume: an address is loaded, and
        // "reload" reloads the page and leaves pendingAction cleared.
        MainActivity.pendingAction = base() + "/shop/mypage.html";
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(base() + "/shop/mypage.html", page.getLastLoadedUrl());
        MainActivity.pendingAction = "reload";
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(1, page.getReloadInvocations());
        assertEquals("", MainActivity.pendingAction);
    }

    @Test
    public void popupPagesOpenWithTheirBarsAndClose() {
        MainActivity main = start();
        // The news feed opens sliding in from the right, with its top bar shown and its bottom bar
        // hidden.
        main.openPopupUrl(Define.SERVER_URL + "/API6.1/news_feed.php");
        assertEquals(R.anim.slide_in_right, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        WebviewActivity feed = AppRun.startNext(WebviewActivity.class);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.bottomBar).getVisibility());
        // isApi POSTs the page, which the shadow does not record: nothing was loaded with GET.
        assertNull(shadowOf((WebView) feed.findViewById(R.id.webview)).getLastLoadedUrl());
        feed.findViewById(R.id.closeBtn).performClick();
        assertTrue(feed.isFinishing());
        assertEquals(R.anim.slide_out_right, shadowOf(feed).getPendingTransitionExitAnimationResourceId());

        // The retarget cart tags the click and sets its cookie on the shop's domain.
        main.openPopupUrl(Define.SERVER_URL + "/API6.1/app_retarget_cart.php");
        assertEquals(R.anim.slide_in_up, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        // popupTag is "retarget_" followed by a code; substring(9) drops that nine-letter prefix,
        // and the code left over is the bars_vcode cookie's value.
        String tag = ((ByappsApplication) main.getApplication()).popupTag;
        assertTrue(tag, tag.startsWith("retarget_"));
        assertTrue(CookieManager.getInstance().getCookie("http://localhost").contains("bars_vcode=" + tag.substring(9)));
        WebviewActivity cart = AppRun.startNext(WebviewActivity.class);
        // This popup has no top bar; its bottom close button slides it out downwards.
        assertEquals(View.GONE, cart.findViewById(R.id.topBar).getVisibility());
        cart.findViewById(R.id.closeBottomBtn).performClick();
        assertEquals(R.anim.slide_out_down, shadowOf(cart).getPendingTransitionExitAnimationResourceId());

        // From the settings, the shop's login gives way to the login popup, whose button loads here.
        WebviewActivity login = AppRun.launch(WebviewActivity.class, new Intent(app(), WebviewActivity.class)
                .putExtra("url", base() + "/shop/mypage.html").putExtra("fromSettings", true).putExtra("title", "My"));
        WebView view = login.findViewById(R.id.webview);
        assertEquals(base() + "/shop/mypage.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("My", ((TextView) login.findViewById(R.id.topBartitle)).getText().toString());
        // The shop's login link is taken over and starts LoginActivity; that screen's custom
        // button then loads the login page in this web view, with a type query.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(base() + "/member/login.html")));
        AppRun.startNext(LoginActivity.class).findViewById(R.id.customBtn).performClick();
        assertEquals(base() + "/member/login.html?type=kakao", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backOnLandingToastsThenExitBannerThenFinishDialogClosingLive() throws Exception {
        MainActivity main = start();
        // The message dialog shown before the live page is still the latest dialog once
        // ShoppingLive has started, while popupDialog is not showing.
        main.showMessageDialog("라이브 시작", true);
        main.openNaverShopping();
        assertFalse(main.popupDialog.isShowing());
        ShoppingLive live = AppRun.startNext(ShoppingLive.class);
        assertEquals("https://shoppinglive.naver.com/externals/byapps/channels/1001",
                shadowOf((WebView) live.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("라이브 시작", ((MessageDialog) ShadowDialog.getLatestDialog()).getContent());

        // Item 0 is the landing page, where the first back press only shows the back_finish toast.
        assertEquals(0, main.viewPager.getCurrentItem());
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
        // A second press within the two seconds starts PopBannerActivity with the finish popup's
        // api url instead of finishing.
        main.onBackPressed();
        Intent banner = next();
        assertEquals(PopBannerActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(Define.SERVER_URL + "/API6.1/app_finish_popup.php", banner.getStringExtra("apiurl"));

        Thread.sleep(2100); // the app times the two seconds on the wall clock
        int toasts = ShadowToast.shownToastCount();
        // Once the window has passed, a press toasts again and the next one asks in a dialog: No
        // keeps the app, and Yes finishes it along with the live page.
        main.onBackPressed();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        main.onBackPressed();
        MessageDialog ask = main.activeDialog;
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialogNoBtn).performClick();
        assertFalse(ask.isShowing() || main.isFinishing());
        main.onBackPressed();
        main.activeDialog.findViewById(R.id.dialogYesBtn).performClick();
        assertTrue(main.isFinishing());
        assertTrue(live.isFinishing());
    }

    @Test
    public void backOnWebPageGoesBackClosesWindowThenToastsAndFinishes() {
        // With no finish popup configured, the second press finishes directly; the finally block
        // restores both keys.
        AppRun.server().setConfig("finish_popup", "N");
        AppRun.server().setConfig("epop_idx", "");
        try {
            MainActivity main = start();
            ByappsWebView web = main.webPageHolder.webView;
            ShadowWebView page = shadowOf(web);
            main.viewPager.setCurrentItem(1);
            // Item 1 is the web page; while the page can go back, a back press goes back first.
            page.setCanGoBack(true);
            main.onBackPressed();
            assertEquals(1, page.getGoBackInvocations());
            page.setCanGoBack(false);

            WebChromeClient chrome = page.getWebChromeClient();
            // True means the app opened a child window. The next back press closes it by script,
            // and onCloseWindow ends it before the exit presses.
            assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport())));
            main.onBackPressed();
            assertEquals("self.close()", page.getLastEvaluatedJavascript());
            chrome.onCloseWindow(null);

            main.onBackPressed();
            assertEquals(main.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            main.onBackPressed();
            assertTrue(main.isFinishing());
        } finally {
            AppRun.server().setConfig("finish_popup", null);
            AppRun.server().setConfig("epop_idx", null);
        }
    }

    @Test
    public void pageFileInputGetsThePickedFile() {
        MainActivity main = start();
        ByappsWebView web = main.webPageHolder.webView;
        Uri[][] got = {null};
        // createIntent returns this intent, and the app starts it for a result as it is.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        }));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(pick, asked.intent);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Robolectric has no WebView provider to parse the answer: the platform's parse stands in.
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // Statics answers parseResult: the result's data uri on RESULT_OK, and null otherwise.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (p, m, a) -> a[0].equals(Activity.RESULT_OK) ? new Uri[]{((Intent) a[1]).getData()} : null);
        // The factory's provider is static for the whole sandbox, so the old one goes back even if
        // handling the result throws.
        Object before = ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class}, (p, m, a) -> statics));
        try {
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", before);
        }
        // The page's callback got exactly the picked uri.
        assertArrayEquals(new Uri[]{picked}, got[0]);
    }

    @Test
    public void pageUploadPostsFileOrAddressAndCallsThePageBack() throws Exception {
        MainActivity main = start();
        ByappsWebView web = main.webPageHolder.webView;
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Gives Robolectric's MimeTypeMap a mapping between jpeg and image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpeg", "image/jpeg");
        File photo = new File(main.getFilesDir(), "photo.jpg");
        // Six bytes whose Base64 form the upload must carry unchanged.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, (byte) 0xfb, 0x3e, 0x00, 0x10};
        Files.write(photo.toPath(), bytes);
        // fileChooser is called by reflection on the object the page reaches as byapps.
        Object bridge = shadowOf(web).getJavascriptInterface("byapps");
        Method fileChooser = bridge.getClass().getMethod("fileChooser", String.class);
        fileChooser.setAccessible(true);

        // Gallery answers with the file's path, so the app reads the bytes from that file.
        Gallery.data = photo.getPath();
        fileChooser.invoke(bridge, Define.SERVER_URL + "/API6.1/app_feedback.php");
        // Runs the main thread until the picker has been started.
        idle(10);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The request code and the ACTION_PICK wrapped inside the chooser are those the app's file
        // chooser uses.
        assertEquals(10002, asked.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Waits in real time, because the upload runs in the background and ends by calling
        // byapps_fileChooser_callback in the page.
        AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("byapps_fileChooser_callback("));
        Map<String, String> sent = AppRun.server().requests("/API6.1/app_feedback.php").get(0);
        // type is the extension jpg, and data is the file's bytes in Base64 without line breaks.
        assertEquals("jpg", sent.get("type"));
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), sent.get("data"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("의견 보내기"));

        // A picture that is a web address is sent as that address; a failed upload says so.
        Gallery.data = "https://img.example.com/photo.jpg";
        // The upload to no_upload.php fails, which the app reports with the network_error toast,
        // yet the picture's address was still sent as data.
        fileChooser.invoke(bridge, Define.SERVER_URL + "/API6.1/no_upload.php");
        idle(10);
        asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        AppRun.waitFor(() -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://img.example.com/photo.jpg", AppRun.server().requests("/API6.1/no_upload.php").get(0).get("data"));

        // A new main screen's page asks for a file URI, which has no type from the resolver: its
        // extension gives it, and the answer reaches that page.
        MainActivity again = AppRun.launchMain();
        AppRun.waitFor(() -> again.webPageHolder != null && again.webPageHolder.webView != null);
        ByappsWebView page = again.webPageHolder.webView;
        // The new page's bridge is used, so the answer has to reach this activity's page and not
        // the first one.
        fileChooser.invoke(shadowOf(page).getJavascriptInterface("byapps"), Define.SERVER_URL + "/API6.1/app_feedback.php");
        idle(10);
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRun.waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("byapps_fileChooser_callback("));
        // The second request to app_feedback.php, from the new page, still has type jpg, taken
        // from the extension.
        assertEquals("jpg", AppRun.server().requests("/API6.1/app_feedback.php").get(1).get("type"));
    }

    @Test
    public void shortcutsFromConfigAndHomeShortcutOnceAfterAgreeDialog() {
        // Entries without a link are left out.
        AppRun.server().setConfig("appshortcut", "장바구니{}{{BASE}}/shop/cart.html{|}쿠폰{}{{BASE}}/shop/coupon.html{|}"
                + "마이페이지{}{{BASE}}/shop/mypage.html{|}이벤트{}{|}배송");
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> main.webPageHolder != null && main.webPageHolder.webView != null);
        ShortcutManager shortcuts = app().getSystemService(ShortcutManager.class);
        Map<String, ShortcutInfo> byId = new HashMap<>();
        for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) byId.put(s.getId(), s);
        // Of the five entries, the fourth has an empty link and the fifth has no {} part at all,
        // so three remain, with the ids appshortcut0 to appshortcut2 in config order.
        assertEquals(3, byId.size());
        ShortcutInfo cart = byId.get("appshortcut0");
        assertEquals("장바구니", cart.getShortLabel().toString());
        assertEquals(base() + "/shop/cart.html", cart.getIntent().getStringExtra("openurl"));
        // Each of the three shortcuts gets its own icon resource.
        assertEquals(R.drawable.icon_shortcut_cart, cart.getIcon().getResId());
        assertEquals(R.drawable.icon_shortcut_coupon, byId.get("appshortcut1").getIcon().getResId());
        assertEquals(R.drawable.icon_shortcut_mypage, byId.get("appshortcut2").getIcon().getResId());

        // The splash hands on to the push-agree dialog; closing it pins the home shortcut, once.
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
        // A new install on Android 13 and up has notifications off until the user allows them.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The launch started the splash, which is started here; idle(2000) gives it the time to
        // hand on to the dialog.
        AppRun.startNext(SplashActivity.class);
        idle(2000);
        // Refusing closes the dialog and pins the home shortcut, whose id is the app name.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNoBtn).performClick();
        idle(10);
        assertEquals(app().getString(R.string.app_name), shortcuts.getPinnedShortcuts().get(0).getId());
        // Counting the broadcasts before a second dialog shows that closing it sends nothing more,
        // so the home shortcut is not pinned again.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        AppUtils.pushManager.showAgreeDialog(MainActivity.pushResultLauncher);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNoBtn).performClick();
        idle(10);
        assertEquals(sent, shadowOf(app()).getBroadcastIntents().size());

        // A shortcut opens its page in front.
        MainActivity opened = AppRun.launch(MainActivity.class, cart.getIntent());
        AppRun.waitFor(() -> opened.webPageHolder != null && opened.webPageHolder.webView != null);
        assertEquals(base() + "/shop/cart.html", shadowOf(opened.webPageHolder.webView).getLastLoadedUrl());
        assertEquals(1, opened.viewPager.getCurrentItem());
    }
}
