/*
 * Robolectric tests for push handling: data messages reaching MyFireBaseMessagingService,
 * notifications and popups posted through AppUtils.pushManager, reminder alarms, quiet hours and
 * token uploads. Helpers build messages as the push server sends them and post notifications
 * directly, bypassing the service. Another helper creates the service only after checking that the
 * manifest registers it for MESSAGING_EVENT. clockAt moves the JVM's default time zone so the
 * local clock reads a chosen time, which is why the @After hook restores ZONE as well as
 * cancelling requests. Results are read from the shadow NotificationManager and AlarmManager,
 * started activities and the test server's recorded requests.
 */
package kr.co.mimetor.jenybiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.LongSupplier;

/**
 * Push messages and the push token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Captured when the class loads, before any test has shifted the zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static final long MIN = 60000L;

    @After
    public void restoreZone() {
        AppRun.cancelRequests();
        // TimeZone.setDefault is process-wide, so a zone left behind by clockAt would move the
        // clock of every later test.
        TimeZone.setDefault(ZONE);
    }

    /**
     * Puts the local clock at hh:mm now (quiet hours are 21:00-08:00).
     */
    static void clockAt(int hour, int minute) {
        // The offset is the target minute of the day minus the current UTC minute of the day
        // (epoch millis modulo a day). At 03:00 UTC, clockAt(12, 0) gives 720 - 180 = 540 minutes,
        // a UTC+9 zone. At 20:00 UTC it gives 720 - 1200 = -480, a UTC-8 zone, since Java's %
        // keeps the sign.
        long day = 1440 * MIN, offset = ((hour * 60 + minute) * MIN - System.currentTimeMillis() % day) % day;
        // Folds the offset into plus or minus twelve hours. For example, clockAt(23, 0) at 01:00
        // UTC first gives 1320 minutes, which becomes -120: a UTC-2 zone reading 23:00 the day
        // before.
        if (offset > day / 2) offset -= day;
        if (offset < -day / 2) offset += day;
        // SimpleTimeZone built this way has no daylight saving, so the offset holds for the whole
        // test.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    static NotificationManager notifications(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    static AlarmManager alarms(Context context) {
        return context.getSystemService(AlarmManager.class);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so an absent field fails the equality
        // check instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** A data message as the push server sends it. */
    private static RemoteMessage message(String type, String popup, String image) {
        // Fields come as alternating keys and values. The title's #USER# is seen replaced by
        // byappsNM, or by 고객님 when none is stored. push_back and click_url lead to reports to
        // push_checker.php on the test server.
        String base = AppRun.server().baseUrl();
        String[] kv = {"msg_type", type, "title", "#USER#님 이벤트", "notice_title", "", "msg", "오늘만 특가", "popup", popup,
                "image_url", image, "short_cut", base + "/shop/event.html", "text_color", "", "msg_idx", "55",
                "push_back", "Y", "click_url", base + "/API6.1/push_checker.php"};
        Bundle data = new Bundle();
        for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(data);
    }

    private static void post(Context context, String type, String popup, String msg, String colors, Bitmap picture) {
        AppUtils.pushManager.sendNotification(context, type, "제목", "", msg, popup, "", "https://shop.example/" + msg,
                colors, "7", 0, picture, "");
    }

    private static MyFireBaseMessagingService service(Context context) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Fails if the manifest stops routing MESSAGING_EVENT to MyFireBaseMessagingService; only
        // then is the service created.
        assertEquals(MyFireBaseMessagingService.class.getName(),
                context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        return Robolectric.setupService(MyFireBaseMessagingService.class);
    }

    /**
     * A message with an image and R_5 is reported as received (app_op rv) and shown as a big
     * picture with the user's name. It is reminded five minutes later and, once tapped, opens its
     * short_cut page and reports the click.
     */
    @Test
    public void messageIsCheckedShownRemindedAndClicked() throws Exception {
        Context context = AppRun.prepare();
        // Noon is outside quiet hours, so the reminder is not moved.
        clockAt(12, 0);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Prefs.putString(context, "byappsID", "jeny01");
        Prefs.putString(context, "byappsNM", "지니$");
        String base = AppRun.server().baseUrl();
        NotificationManager nm = notifications(context);

        service(context).onMessageReceived(message("event", "R_5", base + "/img/banner1.png"));
        // The image download and the rv report are asynchronous, hence the wait for both.
        AppRun.waitFor(() -> shadowOf(nm).size() == 1 && AppRun.server().requests("push_checker.php").size() == 1);
        Map<String, String> check = AppRun.server().requests("push_checker.php").get(0);
        assertEquals("rv 55 jeny01", check.get("app_op") + " " + check.get("msg_idx") + " " + check.get("mem_id"));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The $ in the stored name appears literally in the title.
        assertEquals("지니$님 이벤트", text(shown, Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));

        // The reminder: NotiReceiver five minutes later posts the message again.
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms(context)).peekNextScheduledAlarm();
        // Two seconds of slack cover the time between scheduling and this read.
        assertEquals(5 * MIN, reminder.triggerAtTime - System.currentTimeMillis(), 2000);
        // Sending the alarm's PendingIntent delivers the reminder, which posts a second
        // notification.
        reminder.operation.send();
        AppRun.waitFor(() -> shadowOf(nm).size() == 2);

        // A tap opens MainActivity, which shows the message's page and reports the click.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity main = AppRun.launch(MainActivity.class, tap);
        // A point above zero means the start has loaded user info; only after that is the click
        // report looked for.
        AppRun.waitFor(() -> AppUtils.userInfo.getPoint() > 0);
        // Filtered by app_op because the rv report from receipt is also in the list.
        Map<String, String> click = AppRun.server().requests("push_checker.php").stream()
                .filter(r -> "click".equals(r.get("app_op"))).findFirst().get();
        assertEquals("click 55 jeny01", click.get("app_op") + " " + click.get("msg_idx") + " " + click.get("mem_id"));
        assertEquals(base + "/shop/event.html", shadowOf(main.webPageHolder.webView).getLastLoadedUrl());
    }

    /** The live page MainActivity started, after draining the screens started before it. */
    private static Intent liveStarted() {
        // getNextStartedActivity consumes each intent, so a later call sees only activities
        // started after this one returned.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(ShoppingLive.class.getName())) return i;
        return null;
    }

    @Test
    public void livePushOpensTheLivePageFromTheNotificationAndThePopup() {
        Context context = AppRun.prepare();
        clockAt(12, 0);
        NotificationManager nm = notifications(context);
        // naverlive with popup Y both posts the notification and starts PushPopupActivity.
        service(context).onMessageReceived(message("naverlive", "Y", ""));
        AppRun.waitFor(() -> shadowOf(nm).size() == 1);
        PushPopupActivity popup = AppRun.startNext(PushPopupActivity.class);
        popup.findViewById(R.id.bt_right).performClick();
        // The view button's intent is kept so it can be handed to MainActivity later through
        // onNewIntent.
        Intent view = shadowOf(popup).getNextStartedActivity();
        String live = "https://shoppinglive.naver.com/externals/byapps/channels/1001";

        // The tap at a cold start: the click is reported, the live page opens over the home page.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity main = AppRun.launch(MainActivity.class, tap);
        AppRun.waitFor(() -> AppUtils.userInfo.getPoint() > 0);
        // Index 1, because the rv report on receipt came first.
        Map<String, String> click = AppRun.server().requests("push_checker.php").get(1);
        assertEquals("click 55", click.get("app_op") + " " + click.get("msg_idx"));
        assertEquals(live, liveStarted().getStringExtra("url"));
        // The home page loads in the web view while the live page opens as its own activity.
        assertEquals(AppRun.server().baseUrl() + "/shop/index.html", shadowOf(main.webPageHolder.webView).getLastLoadedUrl());
        assertNull(main.getIntent().getStringExtra("openType"));

        // The popup's view button reaches the running MainActivity (singleTask).
        main.onNewIntent(view);
        assertEquals(live, liveStarted().getStringExtra("url"));
    }

    @Test
    public void newTokenIsPostedOncePerToken() throws Exception {
        AppRun.prepare();
        MainActivity main = AppRun.launchMain();
        // Without Firebase set up, registerFcmToken gives up and the start goes on to app_log.
        AppRun.waitFor(() -> main.webPageHolder != null && main.webPageHolder.webView != null);
        assertTrue(AppRun.server().requests("push_token.php").isEmpty());
        // A one-element array lets the listener lambda count. Finished requests include failed
        // ones, which the later wait relies on.
        int[] finished = {0};
        VolleyHelper.getInstance(main).getRequestQueueInstance()
                .addRequestFinishedListener(request -> finished[0] += request.getUrl().endsWith("push_token.php") ? 1 : 0);

        MyFireBaseMessagingService service = service(main);
        // The repeated token-1 is not posted again, so three callbacks give two uploads.
        service.onNewToken("token-1");
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        AppRun.waitFor(() -> AppRun.server().requests("push_token.php").size() == 2 && finished[0] == 2);
        List<Map<String, String>> posted = AppRun.server().requests("push_token.php");
        assertEquals("token-1", posted.get(0).get("device_id"));
        assertEquals("a1b2c3d4e5f6", posted.get(0).get("app_uid"));
        assertEquals("token-2", posted.get(1).get("device_id"));

        // An upload that fails leaves the token unsent: the next callback sends it again.
        int port = AppRun.server().port();
        // Stopping the server makes the token-3 upload fail. The port is kept so the finally block
        // restarts the server at the same base URL, even if the wait fails.
        AppRun.server().stop();
        try {
            service.onNewToken("token-3");
            AppRun.waitFor(() -> finished[0] == 3);
        } finally {
            AppRun.server().start(port);
        }
        // The same token is posted now, so the failed upload was not recorded as sent.
        service.onNewToken("token-3");
        AppRun.waitFor(() -> AppRun.server().requests("push_token.php").size() == 3);
        assertEquals("token-3", AppRun.server().requests("push_token.php").get(2).get("device_id"));
    }

    @Test
    public void messagesNeedTheMessageAgreement() {
        Context context = AppRun.prepare();
        MyFireBaseMessagingService service = service(context);
        // With the message agreement off, and then with notifications disabled, neither message is
        // posted.
        Prefs.putBoolean(context, "message", false);
        service.onMessageReceived(message("event", "", ""));
        Prefs.putBoolean(context, "message", true);
        shadowOf(notifications(context)).setNotificationsEnabled(false);
        service.onMessageReceived(message("event", "", ""));
        assertEquals(0, shadowOf(notifications(context)).size());

        // A message without push_back is shown too.
        shadowOf(notifications(context)).setNotificationsEnabled(true);
        RemoteMessage unchecked = message("event", "", "");
        // getData exposes the message's data map, so removing push_back changes the message
        // itself.
        unchecked.getData().remove("push_back");
        service.onMessageReceived(unchecked);
        assertEquals(1, shadowOf(notifications(context)).size());
    }

    @Test
    public void notificationShowsTextPictureOrColours() throws Exception {
        Context context = AppRun.prepare();
        NotificationManager nm = notifications(context);
        // The picture cannot be fetched: the message is shown as text.
        service(context).onMessageReceived(message("notice", "", AppRun.server().baseUrl() + "/img/none.png"));
        // none.png is not on the server, so the picture fetch fails and the template falls back to
        // BigTextStyle. With no byappsNM stored, the title reads 고객님.
        AppRun.waitFor(() -> shadowOf(nm).size() == 1);
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Notification.BigTextStyle.class.getName(), notice.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("고객님 이벤트", text(notice, Notification.EXTRA_TITLE));
        // A notice carries a full-screen intent; the retarget below does not.
        assertNotNull(notice.fullScreenIntent);

        // Text colour | panel colour, as RGB hex.
        post(context, "retarget", "", "colours", "FFFFFF|000000", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Retarget notifications are posted under id 2.
        Notification coloured = shadowOf(nm).getNotification(2);
        assertNull(coloured.fullScreenIntent);
        for (View view : new View[]{coloured.contentView.apply(context, null), coloured.bigContentView.apply(context, null)}) {
            // FFFFFF comes out as opaque 0xFFFFFFFF in both the collapsed and the expanded layout.
            assertEquals(0xFFFFFFFF, ((TextView) view.findViewById(R.id.push_title)).getCurrentTextColor());
            assertEquals(0xFF000000, ((ColorDrawable) view.findViewById(R.id.push_pannel).getBackground()).getColor());
        }
        // Here the collapsed layout hides the message line.
        assertEquals(View.GONE, coloured.contentView.apply(context, null).findViewById(R.id.push_message).getVisibility());

        // A picture still to come (the requests wait a second): the notification is posted again
        // once it is there.
        RequestQueue queue = VolleyHelper.getInstance(context).getRequestQueueInstance();
        // With the queue stopped, the image cannot arrive before the first post, so the
        // notification goes out without it and its post time is recorded. After a second on the
        // main looper the queue restarts. A later post time for id 2 then shows it was posted
        // again, now with the image.
        queue.stop();
        AppUtils.pushManager.sendNotification(context, "retarget", "제목", "", "late", "", AppRun.server().baseUrl() + "/img/banner1.png",
                "https://shop.example/late", "FFFFFF|000000", "7", 0, null, "");
        LongSupplier postTime = () -> Arrays.stream(nm.getActiveNotifications()).filter(s -> s.getId() == 2).findFirst().get().getPostTime();
        long first = postTime.getAsLong();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        queue.start();
        AppRun.waitFor(() -> postTime.getAsLong() > first);
        assertNotNull(((ImageView) shadowOf(nm).getNotification(2).contentView.apply(context, null).findViewById(R.id.push_img)).getDrawable());
    }

    @Test
    public void popupOpensForYAndWhenTheScreenIsOffOutsideQuietHours() {
        Context context = AppRun.prepare();
        // With popup Y, PushPopupActivity opens with the message. Its right button opens
        // MainActivity with the link and pushCheckIdx and then finishes; the left button only
        // finishes.
        post(context, "event", "Y", "popup", "", null);
        PushPopupActivity popup = AppRun.startNext(PushPopupActivity.class);
        assertEquals("popup", ((TextView) popup.findViewById(R.id.msg)).getText().toString());
        popup.findViewById(R.id.bt_right).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://shop.example/popup 7", open.getStringExtra("openurl") + " " + open.getStringExtra("pushCheckIdx"));
        assertTrue(popup.isFinishing());
        // Relaunched with the same intent to try the other button.
        popup = AppRun.launch(PushPopupActivity.class, popup.getIntent());
        popup.findViewById(R.id.bt_left).performClick();
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(popup).getNextStartedActivity());

        // With the screen off, a post at 23:00, inside quiet hours, starts no popup. At 12:00 the
        // same post with an empty popup field opens one.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        clockAt(23, 0);
        post(context, "event", "", "quiet", "", null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        clockAt(12, 0);
        post(context, "event", "", "screen off", "", null);
        assertEquals("screen off", AppRun.startNext(PushPopupActivity.class).getIntent().getStringExtra("msg"));
    }

    @Test
    public void reminderWaitsItsMinutesAndLeavesQuietHours() {
        Context context = AppRun.prepare();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        clockAt(12, 0);
        // The second post leaves only its own alarm, so the R_30 reminder is replaced rather than
        // added to.
        post(context, "event", "R_30", "first", "", null);
        post(context, "event", "R_5", "second", "", null);
        // One reminder waits: the latest message's.
        List<ShadowAlarmManager.ScheduledAlarm> waiting = shadowOf(alarms(context)).getScheduledAlarms();
        assertEquals(1, waiting.size());
        assertEquals(5 * MIN, waiting.get(0).triggerAtTime - System.currentTimeMillis(), 2000);
        Intent reminder = shadowOf(waiting.get(0).operation).getSavedIntent();
        // The reminder carries the message, and its type has _reminder appended.
        assertEquals("second event_reminder", reminder.getStringExtra("msg") + " " + reminder.getStringExtra("msg_type"));

        clockAt(23, 30);
        post(context, "event", "R_5", "night", "", null);
        // 23:35 falls in quiet hours and moves to 08:10 the next morning: from 23:30 that is 30 +
        // 490 = 520 minutes.
        assertEquals(520 * MIN, shadowOf(alarms(context)).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 2000);

        // With ps_reminder off, no alarm is set. Cancelling through the earlier reminder's
        // PendingIntent clears the waiting alarm, so the empty peek shows the last post scheduled
        // none.
        Prefs.putBoolean(context, "ps_reminder", false);
        alarms(context).cancel(waiting.get(0).operation);
        post(context, "event", "R_5", "off", "", null);
        assertNull(shadowOf(alarms(context)).peekNextScheduledAlarm());
    }

    @Test
    public void adjustedTimeLeavesQuietHours() {
        Context context = AppRun.prepare();
        PushManager push = AppUtils.pushManager;
        clockAt(20, 0);
        long now = System.currentTimeMillis();
        // 22:00 is more than an hour away: 20:50; after midnight: 08:10; noon stays.
        assertEquals(now + 50 * MIN, push.getAdjustedTime(now + 120 * MIN), 1000);
        assertEquals(now + 730 * MIN, push.getAdjustedTime(now + 240 * MIN), 1000);
        assertEquals(now + 960 * MIN, push.getAdjustedTime(now + 960 * MIN));
        // 21:30 is within the hour: four hours on, 01:30, which moves to 08:10.
        clockAt(21, 0);
        now = System.currentTimeMillis();
        // From 21:00, 08:10 the next day is 180 + 490 = 670 minutes on.
        assertEquals(now + 670 * MIN, push.getAdjustedTime(now + 30 * MIN), 1000);
    }

    /**
     * retarget and popbanner reuse one id each, so the second retarget replaces the first while
     * event adds its own: four posts give three notifications.
     */
    @Test
    public void retargetAndPopbannerKeepTheirIds() {
        Context context = AppRun.prepare();
        NotificationManager nm = notifications(context);
        post(context, "retarget", "", "a", "", null);
        post(context, "retarget", "", "b", "", null);
        post(context, "popbanner", "", "c", "", null);
        post(context, "event", "", "d", "", null);
        assertEquals(3, shadowOf(nm).size());
        Notification retarget = shadowOf(nm).getNotification(2);
        // The replacement carries b's text and b's link.
        assertEquals("b", text(retarget, Notification.EXTRA_TEXT));
        assertEquals("https://shop.example/b", shadowOf(retarget.contentIntent).getSavedIntent().getStringExtra("openurl"));
        assertEquals("c", text(shadowOf(nm).getNotification(3), Notification.EXTRA_TEXT));
    }
}
