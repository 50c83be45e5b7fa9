/*
 * Holds the app-wide objects as static fields, which ByappsApplication fills at start-up, so they
 * are null until its onCreate has run. It also holds stateless helpers for preferences, dates,
 * colours, versions, cookies and Volley requests. Login builds form parameters and sends them
 * through postRequest, which attaches the stored cookie and keeps the one the server sets. On a
 * "Y" result, login writes the member fields into preferences. The navigation helpers send push
 * and deep-link URLs to the main screen's web view through MainActivity.appContext, so they need
 * that screen to exist.
 */
package kr.co.mimetor.jenybiny;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers and the objects shared by the whole app. ByappsApplication builds the shared objects.
 */
public class AppUtils {
    private static final String TAG = "*>AppUtils";
    /**
     * Set in ByappsApplication.onCreate; login's reply handler calls setLoggedIn on it, so it must
     * be set before any login reply arrives.
     */
    public static UserSession userInfo;
    public static PushManager pushManager;
    public static ActivityList activityList;
    public static ProductCart productCart;

    /**
     * The member store. The member id and name are kept under "byappsID" and "byappsNM".
     */
    public static class UserSession {
        /**
         * Application context, so the session can outlive any one activity; every getter below
         * reads Prefs through it.
         */
        private Context context;

        public void init(Context context) {
            // getApplicationContext avoids holding on to an activity; init must run before any
            // getter or setter is used.
            this.context = context.getApplicationContext();
        }

        public String getValue(String key) {
            // Keys are prefixed with "byapps", so getValue("ID") reads the "byappsID" entry that
            // login writes; a missing key gives "".
            return Prefs.getString(context, "byapps" + key, "");
        }

        public String getMemberType() {
            // Falls back to "1" when no type was stored, the same fallback login uses when the
            // reply omits mem_type.
            return Prefs.getString(context, "mem_type", "1");
        }

        public boolean isLoggedIn() {
            return Prefs.getBoolean(context, "isLogin", false);
        }

        public void setLoggedIn(boolean isLogin) {
            Prefs.putBoolean(context, "isLogin", isLogin);
        }

        public int getPoint() {
            return Prefs.getInt(context, "apppoint", 0);
        }

        public void setPoint(int point) {
            Prefs.putInt(context, "apppoint", point);
        }

        public Boolean isLoginEnabled() {
            return Prefs.getBoolean(context, "auto_login", false);
        }

        public Boolean isJsBridgeEnabled() {
            // Backed by the stored "loginPoint" flag; false when it was never set.
            return Prefs.getBoolean(context, "loginPoint", false);
        }

        /**
         * Signs in at the app server. On result "Y" the member is stored and the session marked
         * logged in; the reply is handed on either way.
         */
        public static void login(final String id, String pw, final ValueCallback<String> callback) {
            // Static, so it takes the application context rather than the session's field; the
            // reply handlers run later and still need it.
            final Context context = ByappsApplication.getAppContext();
            Map<String, String> params = new HashMap<String, String>();
            params.put("app_id", "YOUR_APP_ID");
            params.put("app_uid", Prefs.getString(context, "app_uid", ""));
            params.put("app_os", "android");
            params.put("app_lang", getLanguageCode(context));
            params.put("mem_id", id);
            params.put("mem_pw", pw);
            // The success handler parses the JSON reply. The error handler turns a network failure
            // into an "N" reply, so callback receives a JSON string on both paths.
            postRequest(TAG, context, Define.SERVER_URL + "/API6.1/app_login.php", params, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getString("result").equals("Y")) {
                            // The server's mem_id wins; the id the member typed is used only when
                            // the reply omits it.
                            Prefs.putString(context, "byappsID", json.optString("mem_id", id));
                            Prefs.putString(context, "byappsNM", json.optString("mem_name", ""));
                            Prefs.putString(context, "mem_type", json.optString("mem_type", "1"));
                            userInfo.setLoggedIn(true);
                        }
                    } catch (JSONException e) {
                        // A malformed reply or one without "result" lands here: nothing is stored,
                        // but the raw reply still reaches callback below.
                        Log.d(TAG, "login:" + e.getMessage());
                    }
                    callback.onReceiveValue(response);
                }
            }, new ValueCallback<VolleyError>() {
                @Override
                public void onReceiveValue(VolleyError error) {
                    // JSONObject.quote escapes the error text so the built reply stays valid JSON,
                    // of the form {"result":"N","msg":"..."}.
                    callback.onReceiveValue("{\"result\":\"N\",\"msg\":" + JSONObject.quote(String.valueOf(error)) + "}");
                }
            });
        }
    }

    /**
     * The app's language: the stored "set_lang" choice, else the device's. Traditional Chinese is
     * "tw".
     */
    public static String getLanguageCode(Context context) {
        String setLang = Prefs.getString(context, "set_lang", "");
        Locale locale = Locale.getDefault();
        if (!setLang.equals("")) {
            String[] codes = setLang.split("_");
            // A stored "zh_TW" becomes Locale("zh","TW"); a value without "_", such as "ko", gets
            // an empty country.
            locale = new Locale(codes[0], codes.length > 1 ? codes[1] : "");
        }
        // Otherwise only the language part is returned, so "zh_CN" gives "zh" and "en_US" gives
        // "en".
        if (locale.getLanguage().equals("zh") && locale.getCountry().equals("TW")) return "tw";
        return locale.getLanguage();
    }

    public static String getAppVersion(Context context) {
        try {
            // Reads versionName from the package manager; any failure yields "" instead of an
            // exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isHexColor(String color) {
        // The whole string must be #RRGGBB or #AARRGGBB; shorthand like "#fff" and names like
        // "red" fail.
        return color != null && color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    /**
     * Anything that is not a colour, such as "" or "default", counts as light.
     */
    public static boolean isDarkColor(String color) {
        try {
            // Luminance runs from 0 to 1: #000000 gives 0 (dark) and #FFFFFF gives 1 (light). Text
            // that parseColor rejects throws and is caught below.
            return ColorUtils.calculateLuminance(Color.parseColor(color)) < 0.5;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getColorCompat(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static String getTodayDateString() {
        // Locale.US keeps the output as eight ASCII digits, year first, whatever the device
        // language.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Whole days from a "yyyyMMdd" date to today; 0 when the date does not parse.
     */
    public static int daysSince(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Both ends are parsed from day strings, so each is midnight local time and the time
            // of day cannot shift the count.
            long from = format.parse(date).getTime();
            long today = format.parse(getTodayDateString()).getTime();
            // toDays truncates toward zero, and a date in the future gives a negative count.
            return (int) TimeUnit.MILLISECONDS.toDays(today - from);
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String getCurrentTime() {
        // Uses the device locale, so the am/pm marker follows the language; in English this gives
        // "PM 3:05".
        return new SimpleDateFormat("a h:mm", Locale.getDefault()).format(new Date());
    }

    public static int getTimeStampId() {
        // Masking to the low 31 bits keeps the id non-negative. It wraps about every 24.8 days, so
        // ids are distinct only over shorter spans.
        return (int) (System.currentTimeMillis() & 0x7fffffff);
    }

    public static int parseIntSafe(String value) {
        try {
            // trim allows padding such as " 12 ". Null, empty or non-numeric text and values
            // outside the int range all give 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Whether time ("HH:mm", "" for now) lies from start to end, both included. A start later
     * than the end wraps past midnight.
     */
    public static boolean isTimeBetween(String start, String end, String time) {
        // An empty time means the current clock time, formatted in 24-hour form to match start and
        // end.
        if (time.equals("")) time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        int from = toMinutes(start), to = toMinutes(end), now = toMinutes(time);
        // Same-day window, e.g. 09:00 to 18:00 is 540 to 1080 minutes, so 12:30 (750) lies inside.
        if (from <= to) return from <= now && now <= to;
        // Overnight window, e.g. 22:00 to 06:00 is 1320 to 360. 23:00 (1380) passes the first
        // test, 05:00 (300) passes the second, and noon passes neither.
        return now >= from || now <= to;
    }

    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        // Expects "H:mm"; text without a colon has no second part, and indexing it throws.
        return parseIntSafe(parts[0]) * 60 + parseIntSafe(parts[1]);
    }

    /**
     * Compares dotted numbers part by part: true when newVersion is higher than oldVersion.
     */
    public static boolean isNewerVersion(String oldVersion, String newVersion) {
        // Pattern.quote is needed because split takes a regex, and a bare "." would match every
        // character.
        String[] olds = oldVersion.split(Pattern.quote("."));
        String[] news = newVersion.split(Pattern.quote("."));
        // Missing parts count as 0, so "1.2" equals "1.2.0"; non-numeric parts also count as 0.
        for (int i = 0; i < Math.max(olds.length, news.length); i++) {
            long o = i < olds.length ? parseLongSafe(olds[i]) : 0;
            long n = i < news.length ? parseLongSafe(news[i]) : 0;
            // The first differing part decides. For "1.10" against "1.9", 10 is compared
            // numerically with 9, so 1.10 is newer, unlike a string comparison.
            if (n != o) return n > o;
        }
        return false;
    }

    private static long parseLongSafe(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getBadgeCount(Context context, String type) {
        // Counts are keyed "badge_" plus the type; a type never stored reads 0.
        return Prefs.getInt(context, "badge_" + type, 0);
    }

    public static String getLocalizedHomeUrl(Context context) {
        // The string resource resolves against the context's current configuration, so the URL
        // follows the locale applied to it.
        return context.getString(R.string.home_url);
    }

    /**
     * The scheme and host of a page, the address CookieManager keys cookies by.
     */
    public static String getCookieDomain(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * The cookie "expires" date the given number of seconds from now.
     */
    public static String formatCookieDate(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Multiplying by 1000L makes the product a long, so large second counts cannot overflow
        // int; the time is formatted in GMT, as cookie dates require.
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    public static void storeCookie(Context context, String key, String cookie) {
        // A reply without a Set-Cookie header passes null here and leaves the stored cookie
        // unchanged.
        if (cookie != null) Prefs.putString(context, key, cookie);
    }

    public static String getStoredCookie(Context context, String key) {
        return Prefs.getString(context, key, "");
    }

    public static void postRequest(String tag, Context context, String url, Map<String, String> params, ValueCallback<String> callback) {
        // With no error callback, failures are only logged.
        postRequest(tag, context, url, params, callback, null);
    }

    /**
     * A form-encoded POST on the shared queue, sending and keeping the server's cookie.
     */
    public static void postRequest(final String tag, final Context context, String url, final Map<String, String> params,
                                   final ValueCallback<String> callback, final ValueCallback<VolleyError> errorCallback) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onReceiveValue(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "postRequest error:" + error);
                if (errorCallback != null) errorCallback.onReceiveValue(error);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before delivery, so the cookie is stored before
                // callback sees the reply; only the single Set-Cookie value in the headers map is
                // kept.
                storeCookie(context, "cookie", response.headers.get("Set-Cookie"));
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // Sends back the cookie the previous reply set, so the server session carries
                // across calls; no Cookie header is sent while none is stored.
                if (!getStoredCookie(context, "cookie").equals("")) headers.put("Cookie", getStoredCookie(context, "cookie"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these pairs as the form body when it builds the request.
                return params;
            }
        };
        // Queued on VolleyHelper's shared queue; tag is used only for logging and is not set on
        // the request.
        VolleyHelper.getInstance(context).getRequestQueueInstance().add(request);
    }

    public static void requestImage(Context context, String tag, String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                                    ImageView.ScaleType scaleType, Bitmap.Config config, Response.ErrorListener errorListener) {
        Log.d(tag, "requestImage:" + url);
        // Volley decodes the image and scales it within maxWidth and maxHeight using scaleType; 0
        // for a bound means that side is not limited.
        VolleyHelper.getInstance(context).getRequestQueueInstance()
                .add(new ImageRequest(url, listener, maxWidth, maxHeight, scaleType, config, errorListener));
    }

    private static String extra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        // A missing extra becomes "", so callers compare with "" and never see null.
        return value == null ? "" : value;
    }

    /**
     * Posts the notification that the intent's extras describe (as NotiReceiver fills them).
     */
    public static void notifyPush(Context context, String tag, Intent intent, Bitmap bitmap) {
        Log.d(tag == null ? TAG : tag, "notifyPush:" + extra(intent, "msg_type"));
        // Each missing text extra passes "", and a missing set_time_count passes 0; pushManager
        // must already exist.
        pushManager.sendNotification(context, extra(intent, "msg_type"), extra(intent, "title"), extra(intent, "notice_title"),
                extra(intent, "msg"), extra(intent, "popup"), extra(intent, "image_url"), extra(intent, "short_cut"),
                extra(intent, "text_color"), extra(intent, "msg_idx"), intent.getIntExtra("set_time_count", 0), bitmap,
                extra(intent, "click_url"));
    }

    /**
     * Loads a link in the main page's web view (its home page for ""), POSTing params when
     * given; byapps:// links go to MainActivity.handleScheme. showWebPage brings the web page in
     * front of the landing page.
     */
    public static void openMainWebUrl(String url, String params, boolean showWebPage) {
        // The cast assumes MainActivity.appContext holds the main screen.
        MainActivity main = (MainActivity) MainActivity.appContext;
        // Before the main screen and its web page exist, the call is dropped without loading
        // anything.
        if (main == null || main.webPageHolder == null || main.webPageHolder.webView == null) return;
        if (url.startsWith("byapps://")) {
            // Scheme links never reach the web view.
            main.handleScheme(url);
            return;
        }
        ByappsWebView webView = main.webPageHolder.webView;
        // An empty URL means the web view's home page.
        if (url.equals("")) url = webView.homeUrl;

        // Non-empty params become the POST body, encoded in the platform's default charset;
        // otherwise the page is loaded with a plain GET.
        if (params != null && !params.equals("")) webView.postUrl(url, params.getBytes());
        else webView.loadUrl(url);

        // The web page is the pager's last item, so count minus 1 selects it.
        if (showWebPage) main.viewPager.setCurrentItem(main.pagerAdapter.getCount() - 1);
    }

    /**
     * Opens the intent's "openurl" (a push or shortcut) if it has one, in front, else loads the
     * given URL where it is. A push click is reported once, to its click_url or the push server.
     * A live-shopping push ("openType" naverlive) opens the live page over the given URL.
     */
    public static void handleDeeplink(Intent intent, String url) {
        // A null intent skips straight to loading url.
        if (intent != null) {
            String pushIdx = extra(intent, "pushCheckIdx");
            if (!pushIdx.equals("")) {
                String clickUrl = extra(intent, "click_url");
                // The click is reported before the extras are removed below, so a later pass over
                // the same intent finds no pushCheckIdx and does not report it again.
                pushManager.sendPushStatData(pushIdx, "click", clickUrl.equals("") ? Define.PUSH_CLICK_URL : clickUrl);
            }
            String openUrl = extra(intent, "openurl");
            boolean live = extra(intent, "openType").equals("naverlive");
            // Removing the extras consumes the deep link, so handling the same intent a second
            // time falls through to loading the plain url.
            intent.removeExtra("openurl");
            intent.removeExtra("pushCheckIdx");
            intent.removeExtra("openType");
            // The live page opens, and url still loads below, because only the openurl branch
            // returns.
            if (live) {
                ((MainActivity) MainActivity.appContext).openNaverShopping();
            } else if (!openUrl.equals("")) {
                ((MainActivity) MainActivity.appContext).handleScheme(openUrl);
                // The deep link takes the place of url, which is not loaded.
                return;
            }
        }
        openMainWebUrl(url, "", false);
    }

    /**
     * The stored inject script is the latest when it carries the stamp the server last gave.
     */
    public static boolean isLatestScript(Context context) {
        String stamp = Prefs.getString(context, "script_api", "");
        // With no stamp stored yet the script counts as latest; otherwise the stored script text
        // must contain the stamp, e.g. stamp "abc" matches a script that includes "abc".
        return stamp.equals("") || Prefs.getString(context, "inject_js_set", "").contains(stamp);
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; LARGE and XLARGE both count as a tablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, so it is shared with the drawable.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // A drawable without an intrinsic size, such as a colour drawable, reports -1; the floor
        // of 1 keeps createBitmap from getting a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean canScheduleExactAlarms(Context context) {
        // Before Android 12 exact alarms need no special grant, so the answer is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * Applies the language stored as "language_COUNTRY" under "set_lang".
     */
    public static void applyStoredLocale(Activity activity) {
        String lang = Prefs.getString(activity, "set_lang", "");
        if (!lang.equals("")) {
            String[] codes = lang.split("_");
            // Requires the "language_COUNTRY" form: the stored value must contain "_" for codes[1]
            // to exist.
            Locale locale = new Locale(codes[0], codes[1]);
            // Setting the JVM default as well makes users of Locale.getDefault, such as
            // getCurrentTime, follow the choice.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            // This applies to resources looked up afterwards, so it must run before the activity
            // inflates its layout.
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
    }

    /**
     * Follows the system's auto-rotate setting.
     */
    public static void applyOrientation(Activity activity) {
        // The setting is 1 while auto-rotate is on; if it cannot be read, 0 is used and the screen
        // stays portrait.
        int autoRotate = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        activity.setRequestedOrientation(autoRotate == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Closes every screen, starts MainActivity anew and ends the process, so that Define reads
     * the stored settings again.
     */
    public static void restartApp() {
        Context context = ByappsApplication.getAppContext();
        // Screens are finished and the new start requested before the process is killed.
        // CLEAR_TASK makes MainActivity the only screen in its task, and the new process sets
        // every static field again.
        activityList.finishAll();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void logLong(String tag, String message) {
        // Logs in 3000-character chunks, so 7000 characters print as 3000, 3000 and 1000.
        for (int i = 0; i < message.length(); i += 3000) {
            Log.d(tag, message.substring(i, Math.min(message.length(), i + 3000)));
        }
    }
}
