/*
 * Covers the settings list and its row taps and switches. It also covers the debug server switch
 * and the language switch, which both store a choice, kill the process and restart, and the login
 * popup. Row contents are read through the MenuAdapter item maps: col joins one key across all
 * rows, row finds a type's position, and tap and toggle click rows and switches. startSettings
 * runs the real start so the server's configuration is stored, while settings() launches the
 * screen over preferences the test set itself. Started activities are checked by popping
 * Robolectric's queue of started intents in order.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/**
 * The settings screen, the debug server switch, the language switch and the login popup.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void cancelRequests() {
        AppRun.cancelRequests();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /** The settings screen as the main page's web view opens it, the start screens past. */
    private SettingsActivity startSettings() {
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        // Waits until the start has stored the server configuration (applogData) and the web view
        // exists.
        AppRun.waitFor(() -> !Prefs.getString(app, "applogData", "").equals("") && main.webPageHolder.webView != null);
        // Three seconds lets the splash and popup screens start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        while (next() != null) ;
        main.webPageHolder.webView.openSettings();
        return AppRun.startNext(SettingsActivity.class);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private SettingsActivity settings() {
        // Each call builds a new screen, so rows reflect the preferences as they are at that
        // moment.
        return AppRun.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    private static MenuAdapter rows(Activity a) {
        return (MenuAdapter) ((ListView) a.findViewById(R.id.listview)).getAdapter();
    }

    /** One field of every row, space separated. */
    private static String col(Activity a, String key) {
        StringBuilder sb = new StringBuilder();
        // Each value is preceded by a space, and substring(1) drops the first one. A missing field
        // shows as "null", and an empty one leaves a doubled space.
        for (int i = 0; i < rows(a).getCount(); i++) sb.append(' ').append(rows(a).getItem(i).get(key));
        return sb.substring(1);
    }

    private static int row(Activity a, String type) {
        // indexOf returns the first row of that type, or -1 when there is none; with several link
        // rows, the first link is returned.
        return Arrays.asList(col(a, "type").split(" ")).indexOf(type);
    }

    private static void tap(Activity a, int position) {
        ((ListView) a.findViewById(R.id.listview)).performItemClick(null, position, 0);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when the latest dialog is not a MessageDialog, so waitFor conditions keep
        // waiting instead of failing on a cast.
        return d instanceof MessageDialog ? ((MessageDialog) d).getContent() : "";
    }

    @Test
    public void settingsFromWebPageShowServerMenuAndOpenEachRow() {
        SettingsActivity s = startSettings();
        // The row order built from the configuration that the start stored.
        assertEquals("section news pms coupon cscenter section login push section link link link section lang section version section debug", col(s, "type"));
        // The first ten characters cover the new flags of the first four rows: section null, news
        // 0, pms 1, coupon 0.
        assertEquals("null 0 1 0", col(s, "new").substring(0, 10));
        String[] feeds = {"news_feed.php", "push_feed.php", "app_coupon.php"};
        for (int i = 0; i < 3; i++) {
            // Rows 1 to 3 are news, pms and coupon. Each opens WebviewActivity with its feed URL
            // and isApi set.
            tap(s, i + 1);
            Intent feed = next();
            assertEquals(Define.SERVER_URL + "/API6.1/" + feeds[i], feed.getStringExtra("url"));
            assertTrue(feed.getComponent().getClassName().endsWith("WebviewActivity") && feed.getBooleanExtra("isApi", false));
        }
        tap(s, row(s, "cscenter"));
        // The customer centre row dials the configured number.
        assertEquals("tel:0212345678", next().getDataString());
        assertTrue(col(s, "icon").contains(" facebook link1 link2 "));
        tap(s, row(s, "link"));
        assertEquals("https://www.facebook.com/jenybiny.example", next().getStringExtra("url"));

        // The push switch: off at once, on through the system settings while blocked.
        int push = row(s, "push");
        // Switching off takes effect at once on the row, and a toast reports the refusal.
        toggle(s, push);
        assertEquals("0", rows(s).getItem(push).get("on"));
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("수신 거부"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With system notifications blocked, switching on opens the app's system notification
        // settings instead.
        toggle(s, push);
        Intent system = next();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // The result code is CANCELED, yet the switch turns on. It follows the system state on
        // return, which was enabled just before.
        shadowOf(s).receiveResult(system, Activity.RESULT_CANCELED, null);
        assertEquals("1", rows(s).getItem(push).get("on"));
        // Two push_state reports, one for off and one for on; the second carries the agreement.
        AppRun.waitFor(() -> AppRun.server().requests("push_state.php").size() == 2);
        assertEquals("1", AppRun.server().requests("push_state.php").get(1).get("push_agree"));

        // The point panel asks a member who is not logged in to log in.
        assertEquals(View.VISIBLE, s.findViewById(R.id.myPoint).getVisibility());
        // A member who is not logged in is sent to the login popup, marked as coming from
        // settings.
        s.findViewById(R.id.myPoint).performClick();
        assertTrue(next().getBooleanExtra("fromSettings", false));
    }

    private static void toggle(Activity a, int position) {
        ListView list = a.findViewById(R.id.listview);
        list.getAdapter().getView(position, null, list).findViewById(R.id.menuSwitch).performClick();
    }

    @Test
    public void menuRowsFromServerMenuOrLinksOrDefaults() {
        AppRun.prepare();
        Prefs.putString(app, "settings_menu", "cscenter{}https://help.example/cs{}도움말{|}news{}소식");
        SettingsActivity s = settings();
        assertEquals("section cscenter news section push section version section", col(s, "type"));
        assertTrue(col(s, "list").startsWith(" 도움말 소식 "));
        // Row 1, cscenter, opens the given URL instead of dialing.
        tap(s, 1);
        assertEquals("https://help.example/cs", next().getStringExtra("url"));

        // The text "null" gives no menu rows, only the fixed sections.
        Prefs.putString(app, "settings_menu", "null");
        assertEquals("section push section version section", col(settings(), "type"));

        // An empty menu falls back to default rows. The two link labels rename news and coupon,
        // pms keeps its default label, and cscall brings the cscenter row.
        Prefs.putString(app, "settings_menu", "");
        Prefs.putString(app, "settings_links", "소식함{|}쿠폰함2");
        Prefs.putString(app, "cscall", "1588-0000");
        s = settings();
        assertEquals("section news pms coupon cscenter section push section version section", col(s, "type"));
        assertTrue(col(s, "list").startsWith(" 소식함 알림함 쿠폰함2 고객센터"));

        Prefs.putString(app, "settings_links", "");
        // With no links, the coupon row is left out.
        assertEquals("section news pms cscenter section push section version section", col(settings(), "type"));
    }

    @Test
    public void versionRowTapsRegisterTesterOnlyWithPushOn() {
        AppRun.prepare();
        Prefs.putBoolean(app, "message", false);
        SettingsActivity s = settings();
        int version = row(s, "version");
        // The first seven taps only report the latest version.
        for (int i = 0; i < 7; i++) tap(s, version);
        assertEquals(app.getString(R.string.toast_msg_latest_version), ShadowToast.getTextOfLatestToast());
        tap(s, version);
        tap(s, version);
        // The next taps would register a tester, but with push agreement off they ask for push
        // instead.
        assertEquals(app.getString(R.string.toast_msg_push_check), ShadowToast.getTextOfLatestToast());
        Prefs.putBoolean(app, "message", true);
        tap(s, version);
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("테스터"));
        tap(s, version);
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.toast_msg_latest_version)));
        // Only one registration request, however many taps followed it.
        assertEquals(1, AppRun.server().requests("register_tester.php").size());

        // A newer update version turns a version tap into an update dialog, whose yes button opens
        // the store page.
        Prefs.putString(app, "updatever", "1.0.1");
        s = settings();
        tap(s, version);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogYesBtn).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
    }

    @Test
    public void debugRowOnlyForAListedPublicAddress() {
        AppRun.prepare();
        // Addresses are compared as text, so any names serve.
        Prefs.putString(app, "debug_ip", "host-a,host-b");
        Prefs.putString(app, "public_ip", "host-b");
        // debug_ip is a comma-separated list, and the row appears only when public_ip equals one
        // of its entries.
        assertTrue(col(settings(), "type").endsWith("debug"));
        Prefs.putString(app, "public_ip", "host-c");
        assertFalse(col(settings(), "type").endsWith("debug"));
        Prefs.putString(app, "debug_ip", "");
        Prefs.putString(app, "public_ip", "");
        // With both preferences empty, there is no debug row.
        assertFalse(col(settings(), "type").endsWith("debug"));
    }

    @Test
    public void debugSwitchStoresBuildTypeAndRestarts() throws Exception {
        SettingsActivity s = startSettings();
        assertEquals("RELEASE", rows(s).getItem(row(s, "debug")).get("subtxt"));
        tap(s, row(s, "debug"));
        SettingsDebugActivity debug = AppRun.startNext(SettingsDebugActivity.class);
        for (int i = 1; i <= 3; i++) {
            // Rows 1 to 3 are the build types, and only the running one, RELEASE, is switched on.
            assertEquals(rows(debug).getItem(i).get("code").equals("RELEASE") ? "1" : "0", rows(debug).getItem(i).get("on"));
        }
        // The running type asks nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(debug, Arrays.asList(col(debug, "code").split(" ")).indexOf("RELEASE"));
        assertSame(before, ShadowDialog.getLatestDialog());
        // Choosing another type asks first; yes stores it, finishes settings and restarts
        // MainActivity in a cleared task.
        tap(debug, Arrays.asList(col(debug, "code").split(" ")).indexOf("DEV"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogYesBtn).performClick();
        assertEquals("DEV", Prefs.getString(app, "app_dev", ""));
        assertTrue(s.isFinishing());
        Intent restart = next();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A new process reads Define afresh: its static initialiser, run again, follows app_dev.
        Prefs.putString(app, "server_url", null);
        // SERVER_URL and APP_SCRIPT are joined without a space, followed by a space and
        // PUSH_CLICK_URL.
        assertEquals("https://api-dev.appmaker.example/API6.1/app_script.DEV.php https://pushserver-dev.appmaker.example/pushclick", freshDefine());
        Prefs.putString(app, "app_dev", "ALPHA");
        assertEquals("https://api-alpha.appmaker.example/API6.1/app_script.ALPHA.php https://pushserver.appmaker.example/pushclick", freshDefine());
    }

    /** Define loaded anew in a class loader of its own, as a new process would load it. */
    private static String freshDefine() throws Exception {
        String name = Define.class.getName();
        // Robolectric's sandbox loader, which holds Prefs and the other app classes that Define
        // reads.
        ClassLoader sandbox = Define.class.getClassLoader();
        byte[] code = sandbox.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
        // Class.forName with true initialises the class, so Define's static initialiser runs
        // against the preferences the test has just written.
        Class<?> define = Class.forName(name, true, new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Every other class is taken from the sandbox loader, so the fresh Define shares
                // its Prefs and Android classes.
                if (!n.equals(name)) return super.loadClass(n, resolve);
                Class<?> c = findLoadedClass(n);
                // Define is defined from its own bytes in this loader. findLoadedClass returns it
                // on a second request, since defining the same name twice in one loader throws
                // LinkageError.
                return c != null ? c : defineClass(n, code, 0, code.length);
            }
        });
        // The fields are public statics, so get(null) reads them.
        return define.getField("SERVER_URL").get(null) + "" + define.getField("APP_SCRIPT").get(null) + " " + define.getField("PUSH_CLICK_URL").get(null);
    }

    @Test
    public void languageSwitchRestartsInTheChosenLanguage() {
        SettingsActivity s = startSettings();
        // Before any choice, the row shows the device language.
        assertEquals("English", rows(s).getItem(row(s, "lang")).get("subtxt"));
        tap(s, row(s, "lang"));
        LangSettingsActivity lang = AppRun.startNext(LangSettingsActivity.class);
        // The leading space comes from the section row's empty label.
        assertEquals(" 한국어 English 日本語", col(lang, "list"));
        // The section row has no on field; only English is on.
        assertEquals("null 0 1 0", col(lang, "on"));
        tap(lang, 1);
        // Tapping Korean stores ko_KR and kills the process.
        assertEquals("ko_KR", Prefs.getString(app, "set_lang", ""));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The restart intent, launched as a new start, applies the stored language to the
        // resources.
        MainActivity restarted = AppRun.launch(MainActivity.class, next());
        assertEquals(Locale.KOREA, restarted.getResources().getConfiguration().getLocales().get(0));
        // The second app_log request is the restarted one, and it reports the new language.
        AppRun.waitFor(() -> AppRun.server().requests("app_log.php").size() == 2);
        assertEquals("ko", AppRun.server().requests("app_log.php").get(1).get("app_lang"));
    }

    @Test
    public void loginFromSettingsSignsInAndLogsOut() {
        SettingsActivity s = startSettings();
        tap(s, row(s, "login"));
        LoginActivity login = AppRun.startNext(LoginActivity.class);
        assertEquals("네이버 로그인", ((Button) login.findViewById(R.id.customBtn2)).getText().toString());
        ((EditText) login.findViewById(R.id.user_id)).setText("tester");
        ((EditText) login.findViewById(R.id.user_pwd)).setText("test1234");
        login.findViewById(R.id.sendBtn).performClick();
        // A successful login finishes both the popup and the settings screen that opened it.
        AppRun.waitFor(login::isFinishing);
        assertTrue(s.isFinishing());
        assertTrue(AppUtils.userInfo.isLoggedIn());
        assertEquals("tester", AppUtils.userInfo.getValue("ID"));
        // The password is sent as typed.
        assertEquals("test1234", AppRun.server().requests("app_login.php").get(0).get("mem_pw"));

        s = settings();
        // Once logged in, the list has a logout row where the login row was.
        tap(s, row(s, "logout"));
        assertFalse(AppUtils.userInfo.isLoggedIn());
        assertTrue(s.isFinishing());

        // A custom button hands its link to the settings screen, which gives it to the main page.
        s = settings();
        tap(s, row(s, "login"));
        login = AppRun.startNext(LoginActivity.class);
        login.findViewById(R.id.customBtn).performClick();
        assertTrue(login.isFinishing());
        // The custom button's login address is left in the settings screen's pendingUrl.
        assertEquals(AppRun.server().baseUrl() + "/member/login.html?type=kakao", s.pendingUrl);
    }

    @Test
    public void loginChecksInputAndShowsRejection() {
        AppRun.prepare();
        LoginActivity login = AppRun.launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("fromSettings", true));
        login.findViewById(R.id.sendBtn).performClick();
        // An empty ID stops at a toast and sends nothing.
        assertEquals(app.getString(R.string.toast_msg_id), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.user_id)).setText("tester");
        // With notifications off a toast would not show: the message comes in a dialog.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        login.findViewById(R.id.sendBtn).performClick();
        assertEquals(app.getString(R.string.toast_msg_pw), dialogText());
        // No login request while either field is empty.
        assertTrue(AppRun.server().requests("app_login.php").isEmpty());

        ((EditText) login.findViewById(R.id.user_pwd)).setText("wrong");
        login.findViewById(R.id.sendBtn).performClick();
        // A rejected login shows its message in a dialog and keeps the popup open.
        AppRun.waitFor(() -> app.getString(R.string.toast_msg_login_error).equals(dialogText()));
        assertFalse(login.isFinishing());
        assertFalse(AppUtils.userInfo.isLoggedIn());

        // Signed in with no settings screen opened in this process: the popup just closes.
        SettingsActivity.appContext = null;
        ((EditText) login.findViewById(R.id.user_pwd)).setText("test1234");
        login.findViewById(R.id.sendBtn).performClick();
        AppRun.waitFor(login::isFinishing);
        assertTrue(AppUtils.userInfo.isLoggedIn());
    }
}
