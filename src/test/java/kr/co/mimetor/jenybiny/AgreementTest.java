/*
 * Tests the first-start notice, the push agreement dialog, the notification settings screen and
 * the agreement values kept by PushManager. Every test starts with AppRun.prepare, and the After
 * method cancels the app's open requests, since the server, the application's preferences and
 * AppUtils.pushManager are shared across tests. Agreement values read as 1 on, 0 off and 2 on but
 * blocked by the system, as agreementValuesFollowStoredChoiceAndSystem pins down. What the app
 * reports is checked by reading push_state.php requests back from the server, in the order they
 * arrived.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The notice, the push agreement dialog and the notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Keeps a late answer to this test's requests from reaching the next test's setup.
     */
    @After
    public void cancelRequests() {
        AppRun.cancelRequests();
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each map is one request's parameters; prepare clears the log, so index 0 is this test's
     * first post.
     */
    private static List<Map<String, String>> posted() {
        return AppRun.server().requests("push_state.php");
    }

    /**
     * Assumes the latest dialog is a MessageDialog; any other kind fails the cast.
     */
    private static MessageDialog dialog() {
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Formats the date that many days before now as yyyyMMdd. The long literal keeps the product
     * from overflowing: 400 days is 34,560,000,000 ms, past the int limit.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /**
     * A channel created with IMPORTANCE_NONE counts as blocked, giving agreement value 2 when the
     * stored choice is on.
     */
    private void block(String channel) {
        nm.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_NONE));
    }

    /** The next screen the app started that is not the start popup. */
    private Intent started() {
        Intent i;
        // Intents without a component, such as the settings actions, are returned. Start popups
        // are skipped, and AssertionError is thrown when the queue runs out.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() == null || !i.getComponent().getClassName().endsWith("PopBannerActivity")) return i;
        }
        throw new AssertionError("nothing started");
    }

    /** Launches MainActivity and lets the configuration arrive and the splash hand on. */
    private MainActivity startToSplashEnd() {
        // Waits for the configuration and the web view, launches SplashActivity (it must be the
        // next started screen), then gives the splash two looper seconds to hand on.
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> !Prefs.getString(app, "applogData", "").equals("") && main.webPageHolder.webView != null);
        AppRun.startNext(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanFirstStartShowsNoticeThenAgreement() {
        AppRun.prepare();
        MainActivity main = startToSplashEnd();
        // All three channels exist once the start has finished.
        for (String id : new String[]{"message", "retarget", "reminder"}) assertNotNull(id, nm.getNotificationChannel(id));

        NoticeActivity notice = AppRun.launch(NoticeActivity.class, started());
        String appName = app.getString(R.string.app_name);
        // The notice's third line carries the app name through its format argument.
        assertEquals(app.getString(R.string.notice_line_sub3, appName), ((TextView) notice.findViewById(R.id.notice_line3)).getText().toString());
        notice.findViewById(R.id.confirmBtn).performClick();
        assertTrue(notice.isFinishing());
        // Confirming stores today's date and finishes the notice.
        assertEquals(AppUtils.getTodayDateString(), Prefs.getString(app, "notice_confirm", ""));

        // Handing the notice's result back to MainActivity is what brings up the agreement dialog.
        shadowOf(main).receiveResult(notice.getIntent(), Activity.RESULT_OK, null);
        MessageDialog agree = dialog();
        assertEquals(app.getString(R.string.push_agree, appName), agree.getContent());
        agree.findViewById(R.id.dialogYesBtn).performClick();
        assertEquals(AppUtils.getTodayDateString(), Prefs.getString(app, "pushAgreeCheckDate", ""));
        assertEquals(1, AppUtils.pushManager.getMessageAgree());
        // Polls until the latest toast carries the agreement text, letting the push_state post be
        // recorded.
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("수신 동의"));
        // The first agreement post has an empty op and push_agree 1.
        assertEquals("", posted().get(0).get("op"));
        assertEquals("1", posted().get(0).get("push_agree"));
        // The dialog's closing added the home shortcut (addshortcut=Y in the configuration).
        assertFalse(agree.isShowing());
        assertTrue(Prefs.getBoolean(app, "isShortcut", false));
    }

    @Test
    public void agreeWhileBlockedOpensSettingsAndActsOnReturn() {
        AppRun.prepare();
        // Declined 7 days ago (push_confirm is 7), and since then notifications were blocked.
        Prefs.putBoolean(app, "message", false);
        Prefs.putString(app, "pushAgreeCheckDate", daysAgo(7));
        // The system-wide switch is off, so a yes cannot take effect directly.
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = startToSplashEnd();

        MessageDialog agree = dialog();
        agree.findViewById(R.id.dialogYesBtn).performClick();
        // Instead of agreeing, yes opens the app's notification settings for this package.
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Back still blocked: nothing changes.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Coming back still blocked leaves the dialog open and posts nothing.
        assertTrue(agree.isShowing());
        assertTrue(posted().isEmpty());

        agree.findViewById(R.id.dialogYesBtn).performClick();
        shadowOf(nm).setNotificationsEnabled(true);
        // Notifications are enabled before the result arrives. The result code is CANCELED, yet
        // the app agrees, so on return it acts on the system state, not on the code.
        shadowOf(main).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertFalse(agree.isShowing());
        assertEquals(1, AppUtils.pushManager.getMessageAgree());
        // Exactly one post follows, now that the agreement went through.
        AppRun.waitFor(() -> posted().size() == 1);
        assertEquals("1", posted().get(0).get("push_agree"));
    }

    @Test
    public void cancelAndTheDateRule() {
        AppRun.prepare();
        Prefs.putBoolean(app, "message", false);
        MainActivity main = startToSplashEnd();

        // Never asked: the dialog shows. Cancel stores the date and posts 0.
        dialog().findViewById(R.id.dialogNoBtn).performClick();
        // Cancelling stores today's date and posts push_agree 0.
        assertEquals(AppUtils.getTodayDateString(), Prefs.getString(app, "pushAgreeCheckDate", ""));
        assertEquals(0, AppUtils.pushManager.getMessageAgree());
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("수신 거부"));
        assertEquals("0", posted().get(0).get("push_agree"));

        // The 7 comes from the configuration stored during the start.
        assertEquals(7, Prefs.getInt(app, "push_confirm", 0));
        assertFalse(asks(main, daysAgo(6)));
        // Six days ago does not ask and seven does, so the dialog returns once push_confirm days
        // have passed.
        assertTrue(asks(main, daysAgo(7)));
        Prefs.putInt(app, "push_confirm", 0);
        // With push_confirm 0 the dialog never returns, even after 400 days.
        assertFalse(asks(main, daysAgo(400)));
        Prefs.putBoolean(app, "message", true);
        // An agreed message setting never asks, even with no stored date.
        assertFalse(asks(main, ""));
    }

    /**
     * Compares the latest dialog's identity before and after checkPushAgreement. It dismisses the
     * latest dialog so each call starts from no open dialog.
     */
    private static boolean asks(MainActivity main, String lastCheck) {
        Prefs.putString(main, "pushAgreeCheckDate", lastCheck);
        Dialog before = ShadowDialog.getLatestDialog();
        main.checkPushAgreement();
        Dialog after = ShadowDialog.getLatestDialog();
        after.dismiss();
        return after != before;
    }

    @Test
    public void notiSettingsSwitchesPostEachAgreement() {
        AppRun.prepare();
        // With notifications blocked system-wide, every row with a channel must read as off.
        shadowOf(nm).setNotificationsEnabled(false);
        ListView rows = AppRun.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class)).findViewById(R.id.listview);
        // Walks the settings rows to the one of type "push"; clicking it queues
        // NotiSettingsActivity.
        int push = 0;
        while (!((MenuAdapter) rows.getAdapter()).getItem(push).get("type").equals("push")) push++;
        rows.performItemClick(null, push, 0);
        NotiSettingsActivity noti = AppRun.startNext(NotiSettingsActivity.class);
        ListView list = noti.findViewById(R.id.listview);
        MenuAdapter adapter = (MenuAdapter) list.getAdapter();
        // The rows fill in after loading, so the test waits for all six.
        AppRun.waitFor(() -> adapter.getCount() == 6);
        StringBuilder seen = new StringBuilder();
        // Section rows have no "on", so they append "null".
        for (int i = 0; i < 6; i++) seen.append(adapter.getItem(i).get("type")).append(adapter.getItem(i).get("on")).append(' ');
        // Blocked: every row with a channel shows off; etiquette has none.
        assertEquals("sectionnull message0 sectionnull retarget0 reminder0 etiquette1 ", seen.toString());

        // A blocked channel opens its own settings; the row follows what the user did there.
        toggle(list, 4);
        Intent channel = started();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("reminder", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        shadowOf(noti).receiveResult(channel, Activity.RESULT_CANCELED, null);
        assertEquals("0", adapter.getItem(4).get("on"));
        // The one post so far is the state post made on opening; returning still blocked adds
        // none.
        assertTrue(posted().size() == 1);
        toggle(list, 4);
        shadowOf(nm).setNotificationsEnabled(true);
        // Enabling before the result arrives turns the reminder row on, even though the result is
        // CANCELED.
        shadowOf(noti).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("1", adapter.getItem(4).get("on"));
        assertEquals(1, AppUtils.pushManager.getNotiAgree("reminder"));

        // Etiquette has no channel, so it switches off directly without opening settings.
        toggle(list, 5);
        assertEquals("0", adapter.getItem(5).get("on"));
        assertEquals(0, AppUtils.pushManager.getNotiAgree("etiquette"));
        toggle(list, 1);
        assertEquals(1, AppUtils.pushManager.getMessageAgree());
        // Four posts: state, reminder, etiquette and message. Turning message on also shows the
        // agreement dialog with its text.
        AppRun.waitFor(() -> posted().size() == 4 && dialog() != null && dialog().getContent().contains("앱 푸시 알림 수신 동의"));
        StringBuilder sent = new StringBuilder();
        for (Map<String, String> r : posted()) sent.append(r.get("op")).append(r.get("push_agree")).append(' ');
        assertEquals("state0 reminder1 etiquette0 message1 ", sent.toString());
    }

    private static void toggle(ListView list, int position) {
        // Builds a fresh, unattached row view and clicks its switch; the effect is checked through
        // the adapter's items, not this view.
        list.getAdapter().getView(position, null, list).findViewById(R.id.menuSwitch).performClick();
    }

    @Test
    public void agreementValuesFollowStoredChoiceAndSystem() {
        AppRun.prepare();
        PushManager push = AppUtils.pushManager;
        // With no stored choice and the channel open, the value is 1.
        assertEquals(1, push.getNotiAgree("retarget"));
        Prefs.putBoolean(app, "ps_retarget", false);
        assertEquals(0, push.getNotiAgree("retarget"));
        // Etiquette has no channel and is never reported blocked.
        Prefs.putBoolean(app, "ps_etiquette", false);
        assertEquals(0, push.getNotiAgree("etiquette"));
        assertEquals(1, push.getMessageAgree());
        Prefs.putBoolean(app, "message", false);
        assertEquals(0, push.getMessageAgree());

        block("retarget");
        Prefs.putBoolean(app, "ps_retarget", true);
        // A stored on with a blocked channel gives 2.
        assertEquals(2, push.getNotiAgree("retarget"));
        shadowOf(nm).setNotificationsEnabled(false);
        // A stored off gives 0 even with notifications blocked; once message is stored on, the
        // block shows as 2.
        assertEquals(0, push.getMessageAgree());
        Prefs.putBoolean(app, "message", true);
        assertEquals(2, push.getMessageAgree());
        Prefs.putBoolean(app, "ps_etiquette", true);
        // Etiquette reads 1 despite the system-wide block, as it has no channel.
        assertEquals(1, push.getNotiAgree("etiquette"));
    }

    @Test
    public void notiSettingsMergeTakesStoredAgreement() throws Exception {
        AppRun.prepare();
        PushManager push = AppUtils.pushManager;
        Prefs.putBoolean(app, "ps_retarget", false);
        // The stored ps_retarget false overrides the server's "1", and etiquette's "0" becomes "1"
        // from its default.
        push.setNotiSettings("{\"retarget\":{\"title\":\"R\",\"on\":\"1\"},\"etiquette\":{\"title\":\"E\",\"on\":\"0\"}}");
        block("reminder");
        // A later call adds reminder while keeping the categories stored before.
        push.setNotiSettings("{\"reminder\":{\"title\":\"M\",\"on\":\"1\"}}");
        JSONObject stored = new JSONObject(Prefs.getString(app, "notiSettings", ""));
        assertEquals("0", stored.getJSONObject("retarget").getString("on"));
        assertEquals("R", stored.getJSONObject("retarget").getString("title"));
        assertEquals("1", stored.getJSONObject("etiquette").getString("on"));
        // Blocked (2) is stored as off.
        assertEquals("0", stored.getJSONObject("reminder").getString("on"));

        // A category that is not an object stops before saving.
        push.setNotiSettings("{\"retarget\":{\"title\":\"X\"},\"bad\":1}");
        // The stored JSON is unchanged, title "R" included.
        assertEquals(stored.toString(), Prefs.getString(app, "notiSettings", ""));
    }
}
