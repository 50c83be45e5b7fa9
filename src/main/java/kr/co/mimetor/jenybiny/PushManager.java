/*
 * Handles the app's push notifications: it asks for consent in a dialog, creates the Android
 * notification channels, posts notifications with optional coloured custom layouts and images,
 * schedules follow-up reminder alarms, and reports consent, receipt and open events to a server.
 * Consent lives in Prefs under the message and ps_<category> keys. The read methods combine those
 * keys with the system and channel switches, so a blocked channel can report 2. Dialog buttons
 * save the choice first and then call sendPushAgree, which snapshots getMessageAgree to decide
 * whether to subscribe to or unsubscribe from the topics once the server replies. Several
 * callbacks go through the shared AppUtils.pushManager instance rather than this object.
 */
package kr.co.mimetor.jenybiny;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Context, used for preferences and system services; methods that take their own Context
 * or activity use that one for that call instead.
 */
public class PushManager {
    private static final String TAG = "*>FunPush";
    private Context context;
    /**
     * Raw notiSettings text, read once in the constructor; setNotiSettings writes Prefs and
     * settings but does not update this string.
     */
    public String settingsJson = "";
    /**
     * Shared by showAgreeDialog and showRetargetDialog, so at most one of the two dialogs is on
     * screen, and dismissAgreeDialog closes whichever one it is.
     */
    private MessageDialog agreeDialog;
    /**
     * Per-category settings keyed by category name; it starts empty and is replaced by the stored
     * JSON when that parses.
     */
    private JSONObject settings;

    public PushManager(Context context){
        Log.d(TAG, "FunPush Start");
        this.context = context;
        settings = new JSONObject();
        // An empty stored string means nothing was saved. A string that fails to parse leaves
        // settings as the empty object and only prints the stack trace.
        settingsJson = Prefs.getString(this.context,"notiSettings","");
        if(!settingsJson.equals("")){
            try {
                settings = new JSONObject(settingsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used only for log output here; formats epoch milliseconds in the device's default time zone.
     */
    private String getCurrentTimeLabel(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }
    /**
     * Shows the consent dialog for the message channel. Whether the system allows that channel is
     * read once, when the dialog is built. So the agree button either records consent or, if
     * notifications were off at that moment, opens system settings through the launcher, whose
     * result callback receives the outcome. The settings path leaves pushAgreeCheckDate unset;
     * both other paths store today's date there.
     */
    @SuppressLint("NotificationPermission")
    public void showAgreeDialog(ActivityResultLauncher<Intent> pushPermissionLauncher){
        Log.d(TAG,"askPushAgree");
        final String _todayStr = AppUtils.getTodayDateString();
        final Context _context = MainActivity.appContext;
        final boolean isNotiAgree = isNotiEnabled("message");
        Log.d(TAG,"mCustomDialog == null:"+(agreeDialog == null));
        // A new dialog is built only when none exists or the old one is no longer showing; a call
        // while one is visible does nothing.
        if(agreeDialog == null || (agreeDialog != null && !agreeDialog.isShowing())) {
            agreeDialog = new MessageDialog(_context,_context.getString(R.string.app_name),String.format(_context.getString(R.string.push_agree), _context.getString(R.string.app_name)),Gravity.CENTER,_context.getString(R.string.agree),_context.getString(android.R.string.cancel)
                    , new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isNotiAgree){
                        Prefs.putString(_context, "pushAgreeCheckDate",_todayStr );

                        // The preference is written before sendPushAgree because sendPushAgree
                        // reads getMessageAgree to choose between subscribing and unsubscribing.
                        // An empty op is handled there like message.
                        AppUtils.pushManager.setMessageAgree(true);
                        AppUtils.pushManager.sendPushAgree("","1");
                        agreeDialog.dismiss();
                    }else{
                        // 앱설정으로 이동.
                        Intent intent;
                        // Below API 26 there are no channels, so the app details page is opened.
                        // From 26 the app's notification page opens, with the package passed as an
                        // extra. The dialog stays open on this path.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.parse("package:" + _context.getPackageName()));
                        } else {
                            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", _context.getPackageName());
                            intent.putExtra("aaa","222");
                        }
                        pushPermissionLauncher.launch(intent);
                    }
                }
            },new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining still records the date and sends push_agree 0. Because
                    // setMessageAgree(false) runs first, getMessageAgree returns 0, and the server
                    // reply leads to unsubscribing from the topics.
                    Prefs.putString(_context, "pushAgreeCheckDate", _todayStr);

                    AppUtils.pushManager.setMessageAgree(false);
                    AppUtils.pushManager.sendPushAgree("", "0");
                    agreeDialog.dismiss();
                }
            }, new Dialog.OnDismissListener() {
                // Runs however the dialog is dismissed, including after either button. The cast
                // expects appContext to hold a MainActivity.
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MainActivity activity = (MainActivity)MainActivity.appContext;
                    if(activity != null) {
                        activity.addShortcutIfNeeded();
                    }
                }
            });
            agreeDialog.show();
        }
    }
    /**
     * Same consent flow as showAgreeDialog, but for the retarget channel. Consent is saved to
     * ps_retarget through setNotiAgree and sent with op retarget, which sendPushAgree does not use
     * for topic changes. No check date is stored and no dismiss listener is set.
     */
    public void showRetargetDialog(ActivityResultLauncher<Intent> pushPermissionLauncher){
        final Context _context = MainActivity.appContext;
        final boolean isNotiAgree = AppUtils.pushManager.isNotiEnabled("retarget");
        if(agreeDialog == null || (agreeDialog != null && !agreeDialog.isShowing())) {
            agreeDialog = new MessageDialog(_context,_context.getString(R.string.app_name),String.format(_context.getString(R.string.push_agree), _context.getString(R.string.app_name)),Gravity.CENTER,_context.getString(R.string.agree),_context.getString(android.R.string.cancel)
                    , new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void onClick(View v) {
                    // isNotiAgree was captured when the dialog was built. setNotiAgree re-reads
                    // the channel and stores false if it has since been turned off.
                    if(isNotiAgree){
                        setNotiAgree("retarget",true);
                        AppUtils.pushManager.sendPushAgree("retarget","1");
                        agreeDialog.dismiss();
                    }else{
                        Intent intent;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            //this goes to the generic app settings
                            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.parse("package:" + _context.getPackageName()));
                        } else {

                            //this goes to the notif channel settings
                            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

                            //this is the way to pass the package name and channel ID
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, _context.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "retarget");
                        }
                        // On API 26 and later this opens the settings page of the retarget channel
                        // itself, so only that channel is re-enabled there. The dialog stays open.
                        pushPermissionLauncher.launch(intent);
                    }
                }
            },new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNotiAgree("retarget",false);
                    AppUtils.pushManager.sendPushAgree("retarget","0");
                    agreeDialog.dismiss();
                }
            });
            agreeDialog.show();
        }
    }
    /**
     * Opens the system page where notifications for channelId can be turned on, and hands the
     * result to the launcher; channelId must not be null. For example, message or an empty id
     * opens the app-wide page, while retarget opens that channel's page. Below API 26 every id
     * opens the app details page.
     */
    public void openNotificationSettings(final String channelId, ActivityResultLauncher<Intent> pushPermissionLauncher) {
        Log.d(TAG, "callbackPushEnable");
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //this goes to the generic app settings
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + this.context.getPackageName()));
        } else {
            if(channelId.equals("") || channelId.equals("message")) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.context.getPackageName());
            }else {
                //this goes to the notif channel settings
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

                //this is the way to pass the package name and channel ID
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
        }
        pushPermissionLauncher.launch(intent);

    }

    /**
     * Moves a reminder time out of the 21:00 to 08:00 window in local time and returns it
     * unchanged otherwise. Times from 00:00 to 08:00 move to 08:10 on the same date. Times from
     * 21:00 move to 20:50 on that date when more than an hour ahead; otherwise the time four hours
     * later is checked again. For example, 22:30 less than an hour ahead becomes 02:30 the next
     * day, which then becomes 08:10, so the recursion ends after one extra call.
     */
    public long getAdjustedTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeString = sdf.format(date);

        // 21:00 ~ 08:00
        if (AppUtils.isTimeBetween("21:00", "08:00", timeString)) {
            long now = System.currentTimeMillis();
            long diff = timestamp - now;

            SimpleDateFormat sdfDate = null;

            if (AppUtils.isTimeBetween("21:00", "23:59", timeString)) {
                // 21:00 ~ 23:59
                if (diff <= 0 || diff < (60 * 60 * 1000)) {
                    //1시간 이내 라면 4시간 후 다시 체크
                    timestamp = getAdjustedTime(timestamp + (4 * 60 * 60 * 1000));
                } else {
                    // Pattern letters fill in only the date, and 20:50:00.0 is copied literally,
                    // giving text that Timestamp.valueOf parses in the default time zone. Any
                    // qualifying 22:30 therefore becomes 20:50 of the same day.
                    sdfDate = new SimpleDateFormat("yyyy-MM-dd 20:50:00.0", Locale.getDefault());
                    timestamp = Timestamp.valueOf(sdfDate.format(date)).getTime();
                }

            } else {
                // 00:00 ~ 08:00
                sdfDate = new SimpleDateFormat("yyyy-MM-dd 08:10:00.0", Locale.getDefault());
                // Same literal-time pattern: the date of the quiet-hour time is kept and the clock
                // is set to 08:10.
                timestamp = Timestamp.valueOf(sdfDate.format(date)).getTime();
            }
        }

        return timestamp;
    }
    /**
     * Creates the group and the three channels that sendNotification and the agree checks refer to
     * by id: message, retarget and reminder. NotificationChannel exists only from API 26, so
     * callers must be on 26 or higher. Once a channel exists the system keeps its sound, vibration
     * and light settings, so the three flags take effect only when a channel is first created.
     */
    public void createChannels(Context context, boolean vibration_agree, boolean sound_agree, boolean led_agree) {
        Log.d(TAG, "createChannel");

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // All three channels are placed in this group, which the system settings show under the
        // given title.
        NotificationChannelGroup group = new NotificationChannelGroup("jenybiny",context.getString(R.string.settings_menu_push_detail));
        mNotificationManager.createNotificationChannelGroup(group);

        NotificationChannel mChannel = null;
        String CHANEEL_ID = "message";
        String CHANEEL_Name = context.getString(R.string.settings_menu_message);
        // message uses high importance, a public lock screen entry and a red light. Its vibration
        // pattern waits 100 ms, vibrates 200 ms, and then repeats that once.
        mChannel = new NotificationChannel(CHANEEL_ID, CHANEEL_Name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(context.getString(R.string.push_agree_txt));
        mChannel.setGroup("jenybiny");

        if (vibration_agree) {
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
        }else{
            mChannel.enableVibration(false);
        }
        if (sound_agree) {
            mChannel.setSound(alarmSound, null);
        }
        if (led_agree) {
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
        }else{
            mChannel.enableLights(false);
        }
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        mNotificationManager.createNotificationChannel(mChannel);

        CHANEEL_ID = "retarget";
        CHANEEL_Name = context.getString(R.string.settings_menu_retarget);
        // retarget differs from message in its three-pulse vibration, its blue light and its
        // private lock screen visibility, which hides the content on a secure lock screen.
        mChannel = new NotificationChannel(CHANEEL_ID, CHANEEL_Name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(context.getString(R.string.retarget_agree_txt));
        mChannel.setGroup("jenybiny");

        if (vibration_agree) {
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200, 100, 200});
        }else{
            mChannel.enableVibration(false);
        }
        if (sound_agree) {
            mChannel.setSound(alarmSound, null);
        }
        if (led_agree) {
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
        }else{
            mChannel.enableLights(false);
        }
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        mNotificationManager.createNotificationChannel(mChannel);

        CHANEEL_ID = "reminder";
        CHANEEL_Name = context.getString(R.string.settings_menu_reminder);
        // reminder uses minimum importance with no vibration, light or badge, and it is hidden
        // from the lock screen; the three flags do not affect it.
        mChannel = new NotificationChannel(CHANEEL_ID, CHANEEL_Name, NotificationManager.IMPORTANCE_MIN);
        mChannel.setDescription(context.getString(R.string.reminder_agree_txt));
        mChannel.setGroup("jenybiny");

        mChannel.enableVibration(false);
        mChannel.enableLights(false);

        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        mNotificationManager.createNotificationChannel(mChannel);

    }
    /**
     * Returns 1 when ps_<category> is on (the default when unset) and 0 when it is off. It returns
     * 2 when the system switch or the channel named by category is off, whatever the preference
     * says. etiquette skips the channel check, so it only gives 1 or 0. For example, with
     * ps_retarget off and the retarget channel blocked, the result is 2, not 0.
     */
    public int getNotiAgree(String category) {
        boolean isAgree = Prefs.getBoolean(this.context, "ps_" + category, true);
        int returnVal = isAgree ? 1 : 0;

        if(!category.equals("etiquette") && !AppUtils.pushManager.isNotiEnabled(category)) { // 채널 권한 꺼진 경우
            returnVal = 2;
        }
        Log.d(TAG, "getNotiAgree: ps_" + category + ": " + returnVal);
        return returnVal;
    }
    /**
     * Unlike getNotiAgree, 2 here means the user agreed in the app while system notifications for
     * message are off. An in-app refusal gives 0 whatever the system state. The message preference
     * defaults to true.
     */
    public int getMessageAgree() {
        int returnVal = 0;
        boolean isAgree = Prefs.getBoolean(this.context, "message", true);
        boolean isAgreeSystem = isNotiEnabled("message");
        if(!isAgreeSystem) { // 앱 권한 꺼진 경우
            returnVal = isAgree ? 2 : 0;
        } else {
            returnVal = isAgree ? 1 : 0;
        }

        return returnVal;
    }
    /**
     * A channel that was never created counts as disabled, so every channel check is false until
     * createChannels has run. getNotificationChannel exists only from API 26, and isNotiEnabled
     * calls this only there.
     */
    public boolean isChannelEnabled(String channelId) {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) return false;
        return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    /**
     * The app-wide switch is checked first. The channel is consulted only when that switch is on
     * and the device has channels. Below API 26 channelId is ignored, so every id returns the
     * app-wide state.
     */
    public boolean isNotiEnabled(String channelId){
        boolean enabled = false;
        enabled = NotificationManagerCompat.from(this.context).areNotificationsEnabled();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && enabled) {
            enabled = isChannelEnabled(channelId);
        }
        return enabled;
    }
    /**
     * Builds and posts one notification, then may schedule a reminder alarm and open a popup
     * activity. Coloured custom layouts are used only when text_color is non-empty; then it must
     * hold two hex RGB values joined by |, text colour first and background second. Otherwise the
     * standard big-picture or big-text style is used. title, msg, text_color, img_url and popup
     * are dereferenced before any null check, so they must be non-null; empty strings mean absent.
     */
    @SuppressLint({"NotificationPermission", "CommitPrefEdits", "RemoteViewLayout"})
    public void sendNotification(final Context context, final String openType, String title, String noti_title, String msg, String popup,
                                 String img_url, String short_cut, String text_color, String msg_idx, int set_time_count, Bitmap push_img, String click_url) {
        Log.d(TAG, "sendNotification");
        // #USER# is replaced by the user's NM value, or by a fixed fallback word when that value
        // is empty.
        if(title.contains("#USER#")){
            title = title.replace("#USER#",(AppUtils.userInfo.getValue("NM").equals("") ? "고객" : AppUtils.userInfo.getValue("NM")));
        }
        if(msg.contains("#USER#")) {
            msg = msg.replace("#USER#", (AppUtils.userInfo.getValue("NM").equals("") ? "고객" : AppUtils.userInfo.getValue("NM")));
        }
        if (title == null || title.equals("")) {
            title = context.getString(R.string.app_name);
        }
        // split takes a regex, and a bare | would match the empty string at every position, so it
        // is quoted.
        String[] txt_color = null;
        if (!text_color.equals("")) {
            txt_color = text_color.split(Pattern.quote("|"));
        }
        String[] ps_etiquette = {};
        String CHANEEL_ID = "message";
        // The collapsed text falls back to msg when no separate notice title is given. It also
        // falls back for coloured layouts with no bitmap in hand, including those whose image will
        // still be fetched from img_url.
        if ((noti_title == null || noti_title.equals("")) || (push_img == null && !text_color.equals(""))) {
            noti_title = msg;
        }

        Boolean vibration_agree = true;
        Boolean sound_agree = true;
        Boolean led_agree = true;
        int etiquetteAgree = getNotiAgree("etiquette");
        int reminderAgree = getNotiAgree("reminder");
        // 벨/진동 안함, 방해금지 모드
        ps_etiquette = (etiquetteAgree == 1) ? "21:00~08:00".split(Pattern.quote("~")) : ps_etiquette;
        // ps_etiquette has two entries only when etiquette is 1. Inside the window, vibration,
        // sound and light are all cleared. These flags are applied to the notification only below
        // API 26; from 26 the channel settings decide.
        if ((ps_etiquette.length >= 2) && AppUtils.isTimeBetween(ps_etiquette[0], ps_etiquette[1], "")) {
            vibration_agree = false;
            sound_agree = false;
            led_agree = false;
        }
        // The ringer mode is read only when sound is off but vibration is still on; in vibrate
        // mode, vibration is cleared too.
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        if (!sound_agree && vibration_agree) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                vibration_agree = false;
            }
        }
        // 알림 화면
        Intent resultIntent = new Intent(context, MainActivity.class);
        // These extras travel with the tap through resultPendingIntent, which is built from this
        // intent below.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        resultIntent.putExtra("openurl", short_cut);
        resultIntent.putExtra("openType", openType);
        resultIntent.putExtra("pushCheckIdx", msg_idx);
        resultIntent.putExtra("click_url", click_url);
        Log.d(TAG, "openurl:" + short_cut + " | openType:" + openType + " | pushCheckIdx:" + msg_idx + " | click_url:" + click_url);
        // Retarget and popbanner messages reuse fixed ids 2 and 3, so each replaces the previous
        // one of its kind. Other messages get timestamp ids and stack. The same id is also the
        // PendingIntent request code; FLAG_UPDATE_CURRENT gives a reused one this message's link.
        int NOTIFY_ID = AppUtils.getTimeStampId();
        if(openType.startsWith("retarget")){
            NOTIFY_ID = 2;
        }else if(openType.equals("popbanner")){
            NOTIFY_ID = 3;
        }
        // A picture fetched below comes after the notification went out: it is posted again then.
        final int notifyId = NOTIFY_ID;
        final Notification[] posted = new Notification[1];
        // FLAG_IMMUTABLE is the mutability flag that API 31 and later require on every
        // PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NOTIFY_ID, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Drawable icon_drawable = context.getDrawable(R.mipmap.ic_launcher);
        // The launcher icon is converted to a bitmap because setLargeIcon is given a Bitmap here.
        Bitmap icon_bmp = AppUtils.drawableToBitmap(icon_drawable);
        Notification.Builder mBuilder = null;
        NotificationCompat.Builder notificationBuilder = null;
        RemoteViews noti_layout = new RemoteViews(context.getPackageName(), R.layout.noti_style);
        RemoteViews big_layout = new RemoteViews(context.getPackageName(), R.layout.noti_big_style);
        if (!text_color.equals("")) {
            // Subtracting 16777216 (0x1000000) sets the alpha byte to FF in 32-bit arithmetic.
            // FFFFFF parses to 16777215 and gives -1, which is opaque white; 000000 gives
            // -16777216, which is opaque black. The values are expected as six hex digits without
            // #.
            int color = Integer.parseInt(txt_color[0], 16) - 16777216;
            int Bcolor = Integer.parseInt(txt_color[1], 16) - 16777216;
            noti_layout.setTextColor(R.id.push_from, color);
            noti_layout.setTextColor(R.id.push_time, color);
            noti_layout.setTextColor(R.id.push_title, color);
            noti_layout.setTextColor(R.id.push_message, color);
            noti_layout.setInt(R.id.push_pannel, "setBackgroundColor", Bcolor);
            noti_layout.setTextViewText(R.id.push_from, context.getString(R.string.app_name));
            noti_layout.setTextViewText(R.id.push_time, AppUtils.getCurrentTime());
            noti_layout.setTextViewText(R.id.push_title, title);
            // The collapsed coloured layout hides the message and icon, shows the image slot, and
            // puts noti_title in the notice line. The expanded layout below shows the full msg.
            noti_layout.setViewVisibility(R.id.push_message, View.GONE);
            noti_layout.setViewVisibility(R.id.push_icon, View.GONE);
            noti_layout.setViewVisibility(R.id.push_img, View.VISIBLE);
            noti_layout.setTextColor(R.id.push_notice, color);
            noti_layout.setViewVisibility(R.id.push_notice, View.VISIBLE);
            noti_layout.setTextViewText(R.id.push_notice, noti_title);

            big_layout.setTextColor(R.id.push_from, color);
            big_layout.setTextColor(R.id.push_time, color);
            big_layout.setTextColor(R.id.push_title, color);
            big_layout.setTextColor(R.id.push_message, color);
            big_layout.setInt(R.id.push_pannel, "setBackgroundColor", Bcolor);
            big_layout.setTextViewText(R.id.push_from, context.getString(R.string.app_name));
            big_layout.setTextViewText(R.id.push_time, AppUtils.getCurrentTime());
            big_layout.setTextViewText(R.id.push_title, title);
            big_layout.setTextViewText(R.id.push_message, msg);
            // A bitmap passed in is used at once. Otherwise img_url is fetched and the picture is
            // added after posting; with neither, the image slots are hidden.
            if (push_img != null) {
                noti_layout.setImageViewBitmap(R.id.push_img, push_img);
                big_layout.setImageViewBitmap(R.id.push_img, push_img);
            } else {
                if(!img_url.equals("")) {
                    Response.Listener<Bitmap> imageLoaded = new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            noti_layout.setImageViewBitmap(R.id.push_img, bitmap);
                            big_layout.setImageViewBitmap(R.id.push_img, bitmap);
                            // FLAG_ONLY_ALERT_ONCE makes the repost under the same id update the
                            // existing notification without sounding or vibrating again.
                            posted[0].flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, posted[0]);
                        }
                    };
                    // On a failed fetch nothing is reposted, so the notification keeps the layout
                    // it was posted with.
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    };
                    AppUtils.requestImage(context,TAG, img_url,imageLoaded,0,0,ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,errorListener);
                }else{
                    noti_layout.setViewVisibility(R.id.push_img, View.GONE);
                    big_layout.setViewVisibility(R.id.push_img, View.GONE);
                }
            }
        } else {
            noti_layout.setViewVisibility(R.id.push_message, View.VISIBLE);
            noti_layout.setViewVisibility(R.id.push_icon, View.VISIBLE);
            noti_layout.setViewVisibility(R.id.push_img, View.GONE);
            noti_layout.setViewVisibility(R.id.push_notice, View.GONE);
            noti_layout.setTextViewText(R.id.push_message, msg);
        }
        // setViewLayoutWidth and setViewLayoutHeight exist only from API 31. For width, 0.3 of a
        // 1080 px screen gives 324 px. WRAP_CONTENT is accepted only with COMPLEX_UNIT_PX.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            noti_layout.setViewVisibility(R.id.push_topLayout, View.GONE);

            noti_layout.setViewLayoutWidth(R.id.push_img, (float)(AppUtils.getScreenWidth(context)*0.3),COMPLEX_UNIT_PX );
            big_layout.setViewLayoutHeight(R.id.push_img, ViewGroup.LayoutParams.WRAP_CONTENT,COMPLEX_UNIT_PX );
        }
        // On API 26 and later the notification goes through a channel. Types starting with
        // retarget, such as retarget or retarget_reminder, use the retarget channel; every other
        // type, including notice_reminder, uses message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Oreo and higher
            if (openType.startsWith("retarget")) {
                CHANEEL_ID = "retarget";
            }
            mBuilder = new Notification.Builder(
                    context,
                    CHANEEL_ID
            );
            mBuilder.setLargeIcon(icon_bmp)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(noti_title)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setContentIntent(resultPendingIntent)
                    .setOnlyAlertOnce(false);

            // notice messages also get the tap intent as a full-screen intent.
            if (openType.equals("notice")) {
                mBuilder.setFullScreenIntent(resultPendingIntent, true);
            }

            if (!text_color.equals("")) {
                mBuilder.setCustomContentView(noti_layout);
                // The expanded custom view is attached when a bitmap is present, and on API 31 and
                // later always. Below 31 without a bitmap, only the collapsed view is set.
                if (null != push_img || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mBuilder.setCustomBigContentView(big_layout);
                }
            } else if (null != push_img) {
                Notification.BigPictureStyle notificationStyleB = new Notification.BigPictureStyle();
                notificationStyleB.setBigContentTitle(title);
                notificationStyleB.setSummaryText(msg).bigPicture(push_img);
                mBuilder.setStyle(notificationStyleB);
            } else {
                Notification.BigTextStyle notificationStyleB = new Notification.BigTextStyle();
                notificationStyleB.setBigContentTitle(title);
                notificationStyleB.bigText(msg);
                mBuilder.setStyle(notificationStyleB);
            }
        } else {
            // Below API 26 the compat builder is used without a channel, and PRIORITY_MAX takes
            // the place of channel importance.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setLargeIcon(icon_bmp);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setTicker(title);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(noti_title);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(resultPendingIntent);

            if (openType.equals("notice")) {
                notificationBuilder.setFullScreenIntent(resultPendingIntent, true);
            }

            if (!text_color.equals("")) {
                notificationBuilder.setCustomContentView(noti_layout);
                if (null != push_img) {
                    notificationBuilder.setCustomBigContentView(big_layout);
                }
            } else if (null != push_img) {
                NotificationCompat.BigPictureStyle notificationStyleC = new NotificationCompat.BigPictureStyle();
                notificationStyleC.setBigContentTitle(title);
                notificationStyleC.setSummaryText(msg);
                notificationStyleC.bigPicture(push_img);
                notificationBuilder.setStyle(notificationStyleC);
            } else {
                NotificationCompat.BigTextStyle notificationStyleC = new NotificationCompat.BigTextStyle();
                notificationStyleC.setSummaryText(noti_title);
                notificationStyleC.setBigContentTitle(title);
                notificationStyleC.bigText(msg);
                notificationBuilder.setStyle(notificationStyleC);
            }
        }
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = mBuilder.build();
        } else {
            // Without channels, the etiquette flags are applied here as default bits. The LED
            // blinks green, 500 ms on and 500 ms off.
            notification = notificationBuilder.build();
            if (vibration_agree)
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            if (sound_agree)
                notification.defaults |= Notification.DEFAULT_SOUND;
            if (led_agree) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.ledARGB = Color.GREEN;
                notification.ledOnMS = 500;
                notification.ledOffMS = 500;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notification);
        // Stored only after notify, so an image listener reposts exactly what was shown, now with
        // the fetched picture.
        posted[0] = notification;

        // 예약 메시지...
        if ((popup.contains("R_"))
                && (reminderAgree == 1)
        ) {
            // A popup value such as R_30 asks for a reminder 30 minutes later. Reaching here also
            // needs reminderAgree 1, which on API 26 and later requires the reminder channel to be
            // enabled.
            String sTime = popup.replace("R_", "");
            // The parsed value must be positive for an alarm to be set, so R_0 schedules nothing.
            int remind_minute = AppUtils.parseIntSafe(sTime);
            Log.d(TAG, "remind_minute: " + remind_minute);
            if (!popup.equals("") && remind_minute > 0) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, NotiReceiver.class);

                intent.putExtra("title", title);
                intent.putExtra("notice_title", noti_title);
                intent.putExtra("msg", msg);
                // The reminder is marked by a suffix on the type, so notice becomes
                // notice_reminder. It carries the id of this notification as reminder_tag.
                intent.putExtra("msg_type", openType + "_reminder");
                intent.putExtra("msg_idx", msg_idx);
                intent.putExtra("image_url", img_url);
                intent.putExtra("short_cut", short_cut);
                intent.putExtra("text_color", text_color);
                // An empty popup matches none of Y, P or R_ in this method, so reminder data
                // passed back through here neither opens a popup nor schedules another reminder.
                intent.putExtra("popup", "");
                intent.putExtra("reminder_tag", NOTIFY_ID);
                intent.putExtra("click_url", click_url);

                // Every reminder uses request code 1002 with the same target, so they all resolve
                // to one PendingIntent. Setting a new alarm with it replaces any reminder still
                // pending, with this message's extras, so at most one reminder waits at a time.
                PendingIntent sender = PendingIntent.getBroadcast(context, 1002, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Log.d(TAG, "now time: " + getCurrentTimeLabel(System.currentTimeMillis()));

                // The product is computed in int before it widens to long, so it is exact only up
                // to 35791 minutes; 30 gives 1,800,000 ms.
                long time = remind_minute * 60 * 1000;

                Log.d(TAG, "remind_minute_time: " + getCurrentTimeLabel(time));
                long nowTime = System.currentTimeMillis();
                nowTime = nowTime + time;

                Log.d(TAG, "set_time: " + getCurrentTimeLabel(nowTime));
                long set_time = nowTime;
                // With etiquette on, the alarm is moved out of quiet hours; a reminder that would
                // fire at 01:30 fires at 08:10 instead.
                if (etiquetteAgree == 1) {
                    set_time = getAdjustedTime(nowTime);
                    Log.d(TAG, "set_time: " + getCurrentTimeLabel(set_time));
                }
                // Below API 23 a plain RTC_WAKEUP alarm is set. From 23 the alarm is exact and
                // allowed while idle, but only when canScheduleExactAlarms is true; otherwise no
                // reminder is scheduled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    am.set(AlarmManager.RTC_WAKEUP, set_time, sender);
                } else {
                    boolean canScheduleExactAlarms = AppUtils.canScheduleExactAlarms(this.context);
                    if (canScheduleExactAlarms) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, set_time, sender);
                    }
                }
            }
        }

        // isInteractive reports whether the screen is on. With lights allowed and the screen off,
        // the popup activity opens even when popup is not Y.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isInteractive();

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        // MULTIPLE_TASK and EXCLUDE_FROM_RECENTS give each popup its own task, kept out of the
        // recents list. When popup is Y and the screen is off, both blocks run and each starts a
        // popup.
        if (popup.equals("Y")) {
            Intent popup_intent = new Intent(context, PushPopupActivity.class);
            popup_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            popup_intent.putExtra("msg", msg);
            popup_intent.putExtra("openurl", short_cut);
            popup_intent.putExtra("imgurl", img_url);
            popup_intent.putExtra("openType", openType);
            popup_intent.putExtra("pushCheckIdx", msg_idx);
            context.startActivity(popup_intent);
        }
        if (led_agree && !isScreenOn) {
            Intent popup_intent = new Intent(context, PushPopupActivity.class);
            popup_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            popup_intent.putExtra("msg", msg);
            popup_intent.putExtra("openurl", short_cut);
            popup_intent.putExtra("imgurl", img_url);
            popup_intent.putExtra("openType", openType);
            popup_intent.putExtra("pushCheckIdx", msg_idx);
            context.startActivity(popup_intent);
        }
        Log.d(TAG, "popup: " + popup);

        if (popup.equals("P") && (reminderAgree == 1)) {
            Log.d(TAG, "stopService: ");
        }
    }
    /**
     * Reports a consent change to push_state.php with the device and member identifiers. op names
     * the channel (empty for message) and value is 1 or 0. getMessageAgree is read before the
     * request, so callers save the preference first. When the server answers with non-empty text,
     * message consent subscribes to or unsubscribes from the topics, and the decoded answer is
     * shown in MainActivity's dialog; an empty answer does neither.
     */
    public void sendPushAgree(final String op, final String value) {
        Log.d(TAG, "sendPushAgree:op:" + op + "/value:" + value);
        final Boolean isMessageAgree = AppUtils.pushManager.getMessageAgree() == 1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", "jenybiny");
        params.put("app_uid", Prefs.getString(this.context, "app_uid",""));
        params.put("device_id", Prefs.getString(this.context, "device_id",""));
        params.put("mem_id", AppUtils.userInfo.getValue("ID"));
        params.put("mem_type", AppUtils.userInfo.getMemberType());
        params.put("app_os", "android");
        params.put("app_lang", AppUtils.getLanguageCode(this.context));
        params.put("app_ver", AppUtils.getAppVersion(context));
        params.put("op", op);
        params.put("push_agree", value);
        AppUtils.postRequest(TAG, this.context, Define.SERVER_URL + "/API6.1/push_state.php", params,
                new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if(!value.equals("")) {
                            if (op.equals("") || op.equals("message")) {
                                subscribeTopics(isMessageAgree);
                            }
                            try {
                                // URL decoding turns + into spaces and %XX sequences into UTF-8
                                // characters before the text is shown.
                                String msg = URLDecoder.decode(value, "utf-8");
                                ((MainActivity)MainActivity.appContext).showMessageDialog(msg, false);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
    /**
     * Makes the same request and topic change as sendPushAgree. Preferences, language and version
     * come from settingsActivity instead, and the decoded answer is shown in that activity's info
     * dialog rather than MainActivity's.
     */
    public void sendPushAgreeFromSettings(final String op, final String value, final NotiSettingsActivity settingsActivity) {
        Log.d(TAG, "sendPushAgree:op:" + op + "/value:" + value);
        final Boolean isMessageAgree = AppUtils.pushManager.getMessageAgree() == 1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", "jenybiny");
        params.put("app_uid", Prefs.getString(settingsActivity, "app_uid",""));
        params.put("device_id", Prefs.getString(settingsActivity, "device_id",""));
        params.put("mem_id", AppUtils.userInfo.getValue("ID"));
        params.put("mem_type", AppUtils.userInfo.getMemberType());
        params.put("app_os", "android");
        params.put("app_lang", AppUtils.getLanguageCode(settingsActivity));
        params.put("app_ver", AppUtils.getAppVersion(settingsActivity));
        params.put("op", op);
        params.put("push_agree", value);
        AppUtils.postRequest(TAG, settingsActivity, Define.SERVER_URL + "/API6.1/push_state.php", params,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if(!value.equals("")) {
                            if (op.equals("") || op.equals("message")) {
                                subscribeTopics(isMessageAgree);
                            }
                            try {
                                String msg = URLDecoder.decode(value, "utf-8");
                                settingsActivity.showInfoDialog(settingsActivity, msg);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
    /**
     * Posts a receipt report for msg_idx to the given api_url, with show sent as Y or N in
     * rv_show. The member id here comes from the byappsID preference rather than userInfo, and the
     * response is only logged.
     */
    public void sendPushReceiveCheck(final Context context, final String app_op, final String msg_idx, final String api_uid, final String api_url, final boolean show) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("msg_idx", msg_idx);
        params.put("app_id", "jenybiny");
        params.put("app_uid", Prefs.getString(context, "app_uid", ""));
        params.put("app_lang", AppUtils.getLanguageCode(this.context));
        params.put("app_os", "android");
        params.put("mem_id", Prefs.getString(context, "byappsID", ""));
        params.put("mem_type", AppUtils.userInfo.getMemberType());
        params.put("rv_show", show ? "Y" : "N");
        params.put("app_op", app_op);
        Log.d(TAG, "sendPushReceiveCheck: " + params.toString() + "\napi_url: " + api_url);
        AppUtils.postRequest(TAG, context, api_url, params,
                new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(TAG, "sendPushReceiveCheck response:" + value);
                    }
                });
    }
    /**
     * Sets the application's popupTag to push_<msg_idx> through the current activity, then posts
     * the open statistics to api_url. A reply of ok, or null, is ignored; anything else is parsed
     * as JSON.
     */
    public void sendPushStatData(final String msg_idx, final String app_op, final String api_url) {
        Log.d(TAG, "sendPushStatData:  " + api_url);
        ((ByappsApplication)MainActivity.currentActivity.getApplication()).popupTag = "push_" + msg_idx;
        Map<String, String> params = new HashMap<String, String>();
        params.put("msg_idx", msg_idx);
        params.put("app_id", "jenybiny");
        params.put("app_uid", Prefs.getString(this.context, "app_uid", ""));
        params.put("app_lang", AppUtils.getLanguageCode(this.context));
        params.put("app_os", "android");
        params.put("app_ver", AppUtils.getAppVersion(this.context));
        params.put("mem_id", AppUtils.userInfo.getValue("ID"));
        params.put("mem_type", AppUtils.userInfo.getMemberType());
        params.put("app_op", app_op);
        params.put("core_ver","6.1.2");
        Log.d(TAG, "sendPushStatData: " + params.toString());
        AppUtils.postRequest(TAG, this.context, api_url, params,
                new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(TAG, "sendPushStatData response:" + value);
                        // All four keys are read before anything changes. So a reply that is not
                        // JSON, or lacks any of the keys, only prints the stack trace and updates
                        // nothing.
                        if(value != null && !value.equals("ok")) {
                            try {
                                JSONObject jObj = new JSONObject(value);
                                String msg_ok = "" + jObj.getInt("result");
                                int msg_point = jObj.getInt("point");
                                String msg_txt = jObj.getString("msg");
                                String msg_pop = jObj.getString("msg_pop");
                                int currPoint = AppUtils.userInfo.getPoint();
                                // The point total is only ever raised. Holding 100 with a result
                                // of 1, a server value of 150 sets 150, while 80 leaves 100.
                                if (msg_ok.equals("1")
                                        && currPoint < msg_point
                                ) {
                                    AppUtils.userInfo.setPoint(msg_point);
                                }
                                // The message is shown only when both msg and msg_pop are
                                // non-empty; msg_pop equal to 1 passes true as the dialog's second
                                // argument.
                                if(!TextUtils.isEmpty(msg_txt) && !TextUtils.isEmpty(msg_pop)) {
                                    boolean isPop = msg_pop.equals("1");
                                    ((MainActivity)MainActivity.appContext).showMessageDialog(msg_txt, isPop);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
    /**
     * Does nothing when no dialog exists or it is already closed.
     */
    public void dismissAgreeDialog() {
        if(agreeDialog != null && agreeDialog.isShowing()) {
            agreeDialog.dismiss();
        }
    }
    /**
     * Stores consent under ps_<category>. A category whose channel or system switch is off is
     * always stored as false, so an agree tap while blocked is saved as a refusal. etiquette is
     * exempt and is stored as given.
     */
    public void setNotiAgree(String category, boolean isAgree){
        if(!AppUtils.pushManager.isNotiEnabled(category) && !("ps_" + category).equals("ps_etiquette")) {
            isAgree = false;
        }
        Prefs.putBoolean(this.context, "ps_" + category, isAgree);
        Log.d(TAG, "setNotiAgree: ps_" + category + ": " + isAgree);
    }
    /**
     * values is a JSON object whose members are objects keyed by category. Each member's on field
     * is overwritten from getNotiAgree: 1 gives 1, while 0 and 2 both give 0, so a retarget entry
     * with its channel blocked is stored with on 0. Each entry replaces that category in settings
     * while other categories stay. The merged object is saved to notiSettings even when values is
     * empty.
     */
    public void setNotiSettings(String values) {
        Log.d(TAG, "setNotiSettings:" + values);
        try {
            if(!values.equals("")) {
                JSONObject tempJson = new JSONObject(values);
                Iterator<String> iter = tempJson.keys();
                int state = 0;
                while(iter.hasNext()) {
                    String categoryName = iter.next();
                    state = getNotiAgree(categoryName);
                    // getJSONObject throws for a member that is not an object. Categories handled
                    // before it stay in settings, but the save below is skipped.
                    tempJson.getJSONObject(categoryName).put("on", state == 1 ? "1" : "0");
                    settings.put(categoryName, tempJson.getJSONObject(categoryName));
                }
            }
            Prefs.putString(this.context, "notiSettings", settings.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Written under message, the key that getMessageAgree reads.
     */
    public void setMessageAgree(boolean isAgree) {
        Prefs.putBoolean(this.context, "message", isAgree);
    }
    public void subscribeTopics(Boolean isSubscribe){
        // Topic names join a fixed base with the language code; for example, en gives
        // byapps-notice-jenybiny-en and byapps-notice-jenybiny-trigger-en.
        String langCode = AppUtils.getLanguageCode(context);
        try {
            // The same four topic names, two of them with a trigger suffix, are subscribed when
            // isSubscribe is true and unsubscribed when it is false. Any exception is swallowed.
            if (isSubscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-jenybiny");
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-jenybiny-"+langCode);
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-jenybiny"+"-trigger");
                FirebaseMessaging.getInstance().subscribeToTopic("byapps-notice-jenybiny-trigger-"+langCode);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-jenybiny");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-jenybiny-"+langCode);
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-jenybiny"+"-trigger");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("byapps-notice-jenybiny-trigger-"+langCode);
            }
        }catch(Exception ex) {

        }
    }

}
