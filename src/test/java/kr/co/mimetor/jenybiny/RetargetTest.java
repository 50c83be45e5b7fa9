/*
 * Drives retargeting under Robolectric. Products reach AppUtils.productCart either through the
 * page's byapps JavaScript interface or directly. An alarm whose intent carries msg_type
 * retarget_check then makes NotiReceiver post to app_retarget_check_new.php, with the step as
 * send_no. The tests read four things to see what each server answer led to: the requests
 * AppRun.server() recorded, notification id 2, the retarget_no preference and the next scheduled
 * alarm. Each test starts from AppRun.prepare, and the helpers work through the shadows of the
 * alarm and notification managers.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Retargeting: the products the shop page reports, the checks NotiReceiver makes step by
 * step, and the notifications they bring. The stand-in answers per step from retarget.tsv.
 */
@RunWith(RobolectricTestRunner.class)
public class RetargetTest {
    @After
    public void cancelRequests() {
        // Pending Volley requests are cancelled after each test, so a late answer cannot add
        // requests or notifications to the next test's counts.
        AppRun.cancelRequests();
    }

    /**
     * One hour in milliseconds, the unit used to check the gap between an alarm's trigger time and
     * now.
     */
    private static final long HOUR = 3600000L;

    private static ShadowAlarmManager.ScheduledAlarm nextCheck(Context context) {
        // peekNextScheduledAlarm leaves the alarm in the shadow's list, so the same alarm can be
        // read again after firing. The assertion fails the test if the earliest alarm is not a
        // retarget check.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(PushTest.alarms(context)).peekNextScheduledAlarm();
        assertEquals("retarget_check", shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg_type"));
        return alarm;
    }

    /** The alarm goes off: the system hands the receiver a copy of the alarm's intent. */
    private static void fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
        context.sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()));
    }

    private static List<Map<String, String>> checks() {
        // Each recorded request body for the check endpoint is a key/value map, and the tests read
        // them by position.
        return AppRun.server().requests("app_retarget_check_new.php");
    }

    /** Lets the alarm of the given step go off now, and waits until its answer is handled. */
    private static void check(Context context, int step) {
        // Schedules this step with 0 as the second argument, so its alarm is the one nextCheck
        // finds below.
        AppUtils.productCart.scheduleRetarget(step, 0);
        // The count taken before firing lets the final assertion pick out this step's request even
        // after earlier checks added theirs.
        int before = checks().size();
        RequestQueue queue = VolleyHelper.getInstance(context).getRequestQueueInstance();
        // A one-element array, because the lambda can capture only effectively final locals yet
        // must set the flag.
        boolean[] answered = {false};
        // The listener is called for every request the queue finishes. The |= keeps the flag set
        // once the check has finished, even if other requests finish later.
        RequestQueue.RequestFinishedListener<Object> handled = request -> answered[0] |= request.getUrl().endsWith("app_retarget_check_new.php");
        queue.addRequestFinishedListener(handled);
        fire(context, nextCheck(context));
        // Volley reports a request finished only after its response has been delivered, so by now
        // the receiver has acted on the answer.
        AppRun.waitFor(() -> answered[0]);
        // Removed so that later checks do not keep adding listeners to the shared queue.
        queue.removeRequestFinishedListener(handled);
        // The request added after the count must carry this step, which shows the alarm sent the
        // step it was scheduled with.
        assertEquals("" + step, checks().get(before).get("send_no"));
    }

    private static Notification shown(Context context) {
        // Retarget reminders are read back as notification id 2; the result is null until one has
        // been posted.
        return shadowOf(PushTest.notifications(context)).getNotification(2);
    }

    @Test
    public void viewedProductIsRemindedAndNextStepScheduled() throws Exception {
        Context context = AppRun.prepare();
        // A user name ending in $, like the title with a trailing backslash below, checks that
        // these characters reach the notification text unchanged.
        Prefs.putString(context, "byappsNM", "지니$");
        String base = AppRun.server().baseUrl();
        MainActivity main = AppRun.launchMain();
        AppRun.waitFor(() -> main.webPageHolder != null && main.webPageHolder.webView != null);
        // The shop page reports the product it shows.
        Object page = shadowOf(main.webPageHolder.webView).getJavascriptInterface("byapps");
        // getMethod finds viewProduct as a public method, but reflection still throws
        // IllegalAccessException when the declaring class is not public, hence setAccessible.
        Method viewProduct = page.getClass().getMethod("viewProduct", String.class, String.class, String.class, String.class);
        viewProduct.setAccessible(true);
        // Product code, thumbnail URL, title and link. They return below as send_code, the big
        // picture, the notification title and the openurl extra.
        viewProduct.invoke(page, "P100", base + "/img/banner2.png", "니트\\", base + "/shop/p100.html");

        // retarget Y, retarget_time 1: the first check an hour after the start.
        ShadowAlarmManager.ScheduledAlarm first = nextCheck(context);
        // The first check is due one hour after the product was reported; 15 seconds of tolerance
        // covers the time the start takes.
        assertEquals(HOUR, first.triggerAtTime - System.currentTimeMillis(), 15000);
        fire(context, first);
        AppRun.waitFor(() -> shown(context) != null);
        Map<String, String> asked = checks().get(0);
        // The first check sends step 0 and the viewed product's code.
        assertEquals("0 P100", asked.get("send_no") + " " + asked.get("send_code"));

        Notification notification = shown(context);
        assertEquals("니트\\", PushTest.text(notification, Notification.EXTRA_TITLE));
        // The body joins the stored user name and the product title into a fixed sentence.
        assertEquals("지니$님, 장바구니에 담은 니트\\ 잊지 않으셨죠?", PushTest.text(notification, Notification.EXTRA_TEXT));
        assertEquals("retarget", notification.getChannelId());
        // EXTRA_TEMPLATE holds the style's class name. BigPictureStyle here shows the thumbnail
        // was used; productWithoutThumbnailIsStillReminded expects BigTextStyle.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Both extras are joined into one string so that a single assertion reports both values.
        assertEquals(base + "/shop/p100.html 9001", tap.getStringExtra("openurl") + " " + tap.getStringExtra("pushCheckIdx"));
        // next_retarget_time 24: step 1 a day later.
        assertEquals(1, Prefs.getInt(context, "retarget_no", 0));
        assertEquals(24 * HOUR, nextCheck(context).triggerAtTime - System.currentTimeMillis(), 5000);
    }

    @Test
    public void eachStepFollowsTheServersAnswer() {
        Context context = AppRun.prepare();
        NotificationManager nm = PushTest.notifications(context);
        // P2 is added last, so it is the newest product; the step 2 reminder below shows its
        // title.
        AppUtils.productCart.addProduct("P1", "", "가방", "https://shop.example/p1");
        AppUtils.productCart.addProduct("P2", "", "모자", "https://shop.example/p2");

        // Step 1 answers 2: nothing shown, step 2 in ten seconds.
        check(context, 1);
        // An answer of 2 posts nothing, yet advances retarget_no to 2 and sets a check about ten
        // seconds ahead.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(2, Prefs.getInt(context, "retarget_no", 0));
        ShadowAlarmManager.ScheduledAlarm soon = nextCheck(context);
        assertEquals(10000, soon.triggerAtTime - System.currentTimeMillis(), 2000);

        // Step 2 answers 1 with no next time: the newest product again, and no further step.
        fire(context, soon);
        AppRun.waitFor(() -> shown(context) != null);
        assertEquals("모자", PushTest.text(shown(context), Notification.EXTRA_TITLE));
        assertEquals(2, Prefs.getInt(context, "retarget_no", 0));
        // An unchanged earliest trigger time means no newer alarm was set after step 2.
        assertEquals(soon.triggerAtTime, nextCheck(context).triggerAtTime);

        // Any other step answers 0: its message is only logged.
        check(context, 3);
        // Still one notification, the one from step 2: the step 3 answer posted nothing.
        assertEquals(1, shadowOf(nm).size());
        assertEquals(3, Prefs.getInt(context, "retarget_no", 0));
    }

    @Test
    public void productWithoutThumbnailIsStillReminded() {
        Context context = AppRun.prepare();
        // A null thumbnail, as opposed to the empty string used in the other tests.
        AppUtils.productCart.addProduct("P3", null, "양말", "https://shop.example/p3");
        check(context, 0);
        AppRun.waitFor(() -> shown(context) != null);
        Notification notification = shown(context);
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("https://shop.example/p3", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("openurl"));
        // After this reminder, the next check is still set a day ahead.
        assertEquals(24 * HOUR, nextCheck(context).triggerAtTime - System.currentTimeMillis(), 5000);
    }

    @Test
    public void checksNeedMessageAgreementAndPushesBoth() {
        Context context = AppRun.prepare();
        AppUtils.productCart.addProduct("P1", "", "가방", "https://shop.example/p1");
        // A retarget push as the server would send it. set_time_count 3 comes back as send_no in
        // the click report.
        Intent push = new Intent(context, NotiReceiver.class).putExtra("msg_type", "retarget").putExtra("title", "가방")
                .putExtra("msg", "다시 보기").putExtra("short_cut", "https://shop.example/p1").putExtra("set_time_count", 3);

        // With message agreement off, neither the check nor the push may produce a request or a
        // notification.
        Prefs.putBoolean(context, "message", false);
        context.sendBroadcast(new Intent(context, NotiReceiver.class).putExtra("msg_type", "retarget_check"));
        context.sendBroadcast(push);
        // Idling the main looper lets the receivers run before the preferences change under them.
        shadowOf(Looper.getMainLooper()).idle();
        Prefs.putBoolean(context, "message", true);
        // Agreement alone is not enough: with ps_retarget off, the push is still dropped.
        Prefs.putBoolean(context, "ps_retarget", false);
        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(context));

        Prefs.putBoolean(context, "ps_retarget", true);
        context.sendBroadcast(push);
        AppRun.waitFor(() -> shown(context) != null && !AppRun.server().requests("push_checker.php").isEmpty());
        List<Map<String, String>> reports = AppRun.server().requests("push_checker.php");
        // Exactly one report, so the two blocked pushes sent none.
        assertEquals(1, reports.size());
        assertEquals("retarget_push 3", reports.get(0).get("app_op") + " " + reports.get(0).get("send_no"));
        // No check request at all, so the retarget_check sent while agreement was off was dropped
        // rather than queued.
        assertTrue(checks().isEmpty());
    }
}
