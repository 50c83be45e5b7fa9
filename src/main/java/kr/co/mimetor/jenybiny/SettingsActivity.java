/*
 * Builds and runs the settings screen: onCreate styles the window from stored color preferences,
 * fills a MenuAdapter with HashMap rows keyed by "type", and one click listener sends each row
 * type to a web view, the main activity, the dialer, another settings screen, the login flow or
 * the update check. Rows come from the stored settings_menu string when present, otherwise from
 * fixed rows shaped by settings_links. Login, push, link, language, version and, for listed IPs,
 * debug rows follow. Row state is edited in place: onResume refreshes badge flags, the login row
 * and the push switch through updateMenuItems, while setPushOn and the result launcher change the
 * row at menuAdapter.selectedPosition. The static appContext points at the last created instance,
 * and the listeners, dialogs, the Volley request and the preference reads made after it is set all
 * use it.
 */
package kr.co.mimetor.jenybiny;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SettingsActivity extends AppCompatActivity {

    /**
     * Tag used by most log calls here, for example "*>SettingsActivity"; goLogin logs under its
     * own tag.
     */
    private String logTag = "*>" + SettingsActivity.class.getSimpleName();
    /**
     * Set to this instance in onCreate and read by the listeners, dialogs and helper calls. Being
     * static, it refers to the most recently created settings screen, so the onCreate steps before
     * it is assigned use getApplicationContext instead.
     */
    public static Context appContext;
    private ListView listView;
    private TextView usernameView;

    /**
     * Registered at the end of onCreate and handed to openNotificationSettings by setPushOn.
     * AndroidX requires such launchers to be registered before the activity is started, so
     * registration cannot wait until a row is tapped.
     */
    public ActivityResultLauncher<Intent> pushResultLauncher;
    private MenuAdapter menuAdapter;
    /**
     * appVersion is the installed version from AppUtils. latestVersion comes from the updatever
     * preference, with "1.0" as the fallback, and isNewerVersion compares the two both for the
     * version row text and in checkAppUpdate.
     */
    private String appVersion, latestVersion;
    /**
     * updateTapCount counts taps on the version row while no update is available. The three badge
     * counts are read from AppUtils in onCreate and again in refreshCounts, and a count above zero
     * sets a row's "new" flag to "1".
     */
    private int updateTapCount = 0, newsCount = 0, couponCount = 0, pushCount = 0;
    /**
     * When true, back press hides the guide view and clears the flag instead of closing the
     * screen.
     */
    private boolean guideShown = false;

    /**
     * Kept as fields so that the click listeners built inside each dialog can dismiss the dialog
     * that owns them.
     */
    private MessageDialog updateDialog, messageDialog;
    private LinearLayout pointLayout;

    /**
     * When non-empty at onResume, this URL is forwarded to the main activity and this screen
     * closes.
     */
    public String pendingUrl = "";

    /**
     * Copied from the launching intent in onCreate. It is passed on only to web views opened
     * through openWebview, and only when non-empty; openLink does not forward it.
     */
    private String dialogContent;
    
    /**
     * Both conditions are needed, a stored non-empty ID and the logged-in flag; either one alone
     * counts as logged out.
     */
    private boolean isLoggedIn() {
        return !AppUtils.userInfo.getValue("ID").equals("") && AppUtils.userInfo.isLoggedIn();
    }

    /**
     * When logged in, opens the reward list in the API web view with a top bar; otherwise starts
     * the login flow instead.
     */
    private void goPointPage() {
        if (isLoggedIn()) {
            openWebview(getString(R.string.app_point_title), Define.SERVER_URL + "/API6.1/reward_list.php", true, true);
        } else {
            goLogin();
        }
    }

    /**
     * Shows an update dialog when latestVersion is newer; otherwise counts taps. Trace with no
     * update and push agreement on: taps one to seven show the latest-version toast and raise the
     * count from 0 to 7. The eighth tap finds 7, raises it to 8 and calls registerTester. Without
     * push agreement the count stays at 7, and every further tap shows the push-check toast until
     * agreement is given. Past 7 the count only grows, so registration runs at most once per
     * screen instance.
     */
    private void checkAppUpdate() {
        boolean isUpdateAvailable = AppUtils.isNewerVersion(appVersion, latestVersion);

        if (isUpdateAvailable) {
            String title = getString(R.string.app_name);
            String content = String.format(getString(R.string.update_version), latestVersion);

            updateDialog = new MessageDialog(
                    appContext,
                    title,
                    content,
                    Gravity.CENTER,
                    getString(android.R.string.yes),
                    getString(android.R.string.no),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // The stored packagename preference overrides the real package name;
                            // an empty value falls back to getPackageName().
                            String pack = Prefs.getString(appContext, "packagename", "");
                            if (pack.equals("")) {
                                pack = appContext.getPackageName();
                            }

                            if (pack.equals("byapps")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/market/?id=YOUR_APP_ID"));
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack));
                                startActivity(intent);
                            }

                            updateDialog.dismiss();
                        }
                    },
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();
                        }
                    });

            updateDialog.show();
        } else {
            if (updateTapCount == 7) {
                if (AppUtils.pushManager.getMessageAgree() == 1) {
                    updateTapCount += 1;
                    registerTester();
                } else {
                    showToast(getString(R.string.toast_msg_push_check));
                }
            } else {
                updateTapCount += 1;
                showToast(getString(R.string.toast_msg_latest_version));
            }
        }

        // Whichever branch ran, the version row highlight is cleared 300 ms later.
        refreshMenuDelayed();
    }

    /**
     * finish() comes first; the overridePendingTransition call after it sets the exit animation
     * for that finish.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    private void openDebugSettings() {
        Intent intent = new Intent(appContext, SettingsDebugActivity.class);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT is read through the instance but is the static Intent
        // flag. The other sub-screens here use the same launch pattern and slide-in animation.
        intent.addFlags(intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void openLangSettings() {
        Intent intent = new Intent(appContext, LangSettingsActivity.class);
        intent.addFlags(intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * Shorthand for returnToMain with an empty link parameter.
     */
    private void openMainUrl(String url) {
        returnToMain(url, "");
    }

    /**
     * Relies on MainActivity.appContext holding a live MainActivity, because it is cast and called
     * directly. After handing over the URL, this screen closes with its exit animation.
     */
    private void returnToMain(String url, String linkParam) {
        MainActivity mainActivity = (MainActivity) MainActivity.appContext;
        mainActivity.handleSchemeWithParams(url, linkParam);
        closeActivity();
    }

    /**
     * Launches WebviewActivity with the given title and URL. isApi and isTopbar are passed through
     * as extras, fromSettings is always true and ani is "side".
     */
    private void openWebview(String title, String url, boolean isApi, boolean isTopbar)
    {
        Log.d(logTag, "go_menu: ");
        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("isApi", isApi);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("fromSettings", true);
        intent.putExtra("ani","side");
        if (dialogContent != null && !dialogContent.isEmpty()) {
            intent.putExtra("dialogContent", dialogContent);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void openLink(String url) {
        Log.d(logTag, "go_popmenu:" + url);
        if (url.startsWith("byapps://")) {
            openMainUrl(url);
        } else if (url.startsWith("safari://")) {
            url = url.replaceFirst("safari://", "http://");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Intent intent = new Intent(appContext, WebviewActivity.class);
            intent.addFlags(intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("url", url);
            intent.putExtra("isApi", false);
            intent.putExtra("isTopbar", false);
            intent.putExtra("isBottom", true);
            intent.putExtra("url", url);
            intent.putExtra("fromSettings", true);
            intent.putExtra("ani", "side");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        }
    }

    /**
     * The callback runs when the user returns from the system notification settings that setPushOn
     * opened. It edits the row at menuAdapter.selectedPosition, not a position passed in.
     */
    private void registerPushResultLauncher() {
        pushResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.d(logTag, "onActivityResult123");
                        String isPushOn = "0";

                        // Returning from the system notification settings can only switch push on
                        // here. If notifications or the channel are still off, the row is set to
                        // "0" and no status is sent.
                        if (AppUtils.pushManager.isNotiEnabled("message")) {
                            isPushOn = "1";
                            AppUtils.pushManager.setMessageAgree(true);
                            AppUtils.pushManager.sendPushAgree("", "1");
                        }

                        // The row map is changed and then written back with updateItem, so the
                        // adapter shows the new switch state.
                        HashMap<String, String> list = menuAdapter.getItem(menuAdapter.selectedPosition);
                        list.put("on", isPushOn);
                        menuAdapter.updateItem(list, menuAdapter.selectedPosition);
                    }
                }
        );
    }

    /**
     * Posts this device's identifiers and the member ID as form fields to the tester registration
     * API. When the response's first result has both code and msg, its msg is shown with
     * showToast.
     */
    private void registerTester() {
        String app_uid = Prefs.getString(appContext, "app_uid", "");
        String device_id = Prefs.getString(appContext, "device_id", "");
        String mem_id = AppUtils.userInfo.getValue("ID");
        String app_lang = AppUtils.getLanguageCode(appContext);

        StringRequest strReq = new StringRequest(Request.Method.POST, Define.SERVER_URL + "/API6.1/register_tester.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Expects a body like {"result":[{"code":...,"msg":...}]}. Any other shape
                        // throws JSONException, which is only logged.
                        JSONObject result = new JSONObject(response).getJSONArray("result").getJSONObject(0);

                        if (result.has("code") && result.has("msg")) {
                            String msg = result.getString("msg");
                            showToast(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(logTag, "tester 등록 실패: " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(logTag, "tester 등록 실패: " + error.getMessage());
            }
        }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Set-Cookie from this response is stored under the key "cookie" before the body
                // is parsed, so later requests that read that key send it back.
                String cookies = response.headers.get("Set-Cookie");
                AppUtils.storeCookie(appContext, "cookie", cookies);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The Cookie header is added only when a stored cookie exists; with nothing
                // stored, the request goes out without one.
                if(!AppUtils.getStoredCookie(appContext, "cookie").equals("")) {
                    headers.put("Cookie", AppUtils.getStoredCookie(appContext, "cookie"));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley asks for these when it sends the request. The values come from the
                // enclosing method's locals, captured when the request was built, except app_ver,
                // which is read again at this point.
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", app_uid);
                params.put("app_os", "android");
                params.put("app_lang", app_lang);
                params.put("app_ver", AppUtils.getAppVersion(appContext));
                params.put("device_id", device_id);
                params.put("mem_id", mem_id);
                params.put("byapps_core_ver", "6.1.2");

                return params;
            }
        };

        // The request goes onto the shared Volley queue. Both listeners run later, after this
        // method has returned.
        VolleyHelper.getInstance(appContext).getRequestQueueInstance().add(strReq);
    }

    /**
     * Re-reads the three badge counts, then redraws the point header and updates the menu rows
     * from them. onResume calls this each time the screen comes back.
     */
    private void refreshCounts() {
        newsCount = AppUtils.getBadgeCount(appContext, "news");
        couponCount = AppUtils.getBadgeCount(appContext, "coupon");
        pushCount = AppUtils.getBadgeCount(appContext, "push");

        updatePointView();
        updateMenuItems();
    }

    /**
     * Walks every row and rewrites only the stateful types; other rows hit continue and are never
     * passed to updateItem.
     */
    private void updateMenuItems() {
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            HashMap<String, String> item = menuAdapter.getItem(i);

            if (item.get("type").equals("news")) {
                item.put("new", newsCount > 0 ? "1" : "0");
            } else if (item.get("type").equals("pms")) {
                item.put("new", pushCount > 0 ? "1" : "0");
            } else if (item.get("type").equals("coupon")) {
                item.put("new", couponCount > 0 ? "1" : "0");
            } else if (item.get("type").equals("login") || item.get("type").equals("logout")) {
                String login_type = AppUtils.userInfo.isLoggedIn() ? "logout" : "login";
                item.put("type", login_type);
                item.put("list", getString(AppUtils.userInfo.isLoggedIn() ? R.string.settings_logout : R.string.settings_login));
            } else if (item.get("type").equals("push")) {
                // Only a getMessageAgree() value of 1 shows the switch on; any other value shows
                // it off.
                String isMessage = AppUtils.pushManager.getMessageAgree() == 1 ? "1" : "0";
                item.put("on", isMessage);
            } else {
                continue;
            }

            menuAdapter.updateItem(item, i);
        }
    }

    /**
     * Handler() binds to the calling thread's looper, here the main thread. After 300 ms the
     * selection is reset to -1, so a tapped row stays highlighted only briefly.
     */
    private void refreshMenuDelayed() {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                menuAdapter.setSelected(-1);
            }
        }, 300);
    }

    /**
     * Reads the point total and shows it with grouping separators, so 1234567 becomes "1,234,567
     * PT". When logged out, only the title and the username are reset, and the point text keeps
     * its old value.
     */
    private void updatePointView() {
        int myPoint = AppUtils.userInfo.getPoint();
        TextView pointTitle = findViewById(R.id.point_title);
        TextView pointText = findViewById(R.id.point);

        if (AppUtils.userInfo.getValue("ID").equals("") || !AppUtils.userInfo.isLoggedIn()) {
            pointTitle.setText(getString(R.string.login_need) + "   - ");
            usernameView.setText("");
        } else {
            pointTitle.setText(getString(R.string.app_point_title)+"   - ");
            DecimalFormat df = new DecimalFormat("#,###");
            String numberWithComma = df.format(myPoint);
            pointText.setText(numberWithComma + " PT");
            usernameView.setText(AppUtils.userInfo.getValue("ID"));
        }
    }

    public void goLogin() {
        Log.d("gpgom>>", "ok");
        // With the app's own login on, its login popup stands in for the shop's login page.
        if (AppUtils.userInfo.isLoginEnabled()) {
            Intent intent = new Intent(appContext, LoginActivity.class);
            intent.putExtra("fromSettings", true);
            startActivity(intent);
            return;
        }
        // Otherwise the shop's login page, built from the localized home URL plus
        // /member/login.html, opens in the main activity and this screen closes.
        String loginPath = AppUtils.getLocalizedHomeUrl(this) + "/member/login.html";
        openMainUrl(loginPath);
    }

    public void openNotiSettings() {
        Intent intent = new Intent(appContext, NotiSettingsActivity.class);
        intent.addFlags(intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    @Override
    public void onBackPressed() {
        if (guideShown) {
            guideShown = false;
            findViewById(R.id.guide).setVisibility(View.GONE);
        } else {
            closeActivity();
        }
    }

    /**
     * Sets up the locale and window styling, then builds every menu row and attaches the click
     * dispatcher. Rows are added in display order, so the order of the blocks below is the order
     * on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance in the shared activity list held by AppUtils.
        AppUtils.activityList.add(this);

        dialogContent = getIntent().getStringExtra("dialogContent");

        //앱언어설정
        String app_lang_set = Prefs.getString(getApplicationContext(), "set_lang", "");
        // set_lang holds a language and a country joined by an underscore, so ko_KR gives
        // Locale("ko","KR"). The default locale and this activity's resources are switched before
        // any strings are loaded below.
        if(!app_lang_set.equals("")) {
            String arr[] = app_lang_set.split("_");
            Locale locale = new Locale(arr[0], arr[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // status_set is split on "|" and only its first piece, a color string, is used; an empty
        // value becomes black.
        String status_set = Prefs.getString(getApplicationContext(), "status_set", "");
        if(status_set.equals("")) status_set = "#000000";
        String[] pieces_status = status_set.split(Pattern.quote("|"));

        if (!Define.SENSOR_ROTATION) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
        // custom title cannot be applied.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(pieces_status[0]));

        // From API 23, a status bar color that AppUtils does not judge dark gets dark icons
        // through the light status bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.isDarkColor(pieces_status[0])) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        appContext = this;

        RelativeLayout topBar = findViewById(R.id.topBar);
        ImageButton closeBtn = findViewById(R.id.closeBtn);
        TextView topBartitle = findViewById(R.id.topBartitle);
        topBartitle.setText(getString(R.string.settings_title));

        listView = findViewById(R.id.listview);
        menuAdapter = new MenuAdapter(appContext);
        usernameView = findViewById(R.id.activity_setting_usernameTextView);
        HashMap<String, String> groupItem;

        // These defaults decide which fixed rows are added later: cscall, newsTitle, couponTitle
        // and pmsTitle each leave their row out when empty.
        String cscall = Prefs.getString(appContext, "cscall", "");
        latestVersion = Prefs.getString(appContext, "updatever", "1.0");
        String newsTitle = getString(R.string.settings_menu_news);
        String couponTitle = getString(R.string.settings_menu_coupon);
        String pmsTitle = getString(R.string.settings_menu_message);
        String menuInfo = Prefs.getString(appContext, "settings_menu", "");
        String linkInfo = Prefs.getString(appContext, "settings_links", "");
        Boolean jsBridge = AppUtils.userInfo.isJsBridgeEnabled();
        int currentPoint = AppUtils.userInfo.getPoint();

        newsCount = AppUtils.getBadgeCount(appContext, "news");
        couponCount = AppUtils.getBadgeCount(appContext, "coupon");
        pushCount = AppUtils.getBadgeCount(appContext, "push");
        String naviSet = Prefs.getString(appContext, "navi_set", "");

        // tabstyle holds a color and a tab icon style joined by "|"; white with default_1 is used
        // when nothing is stored.
        String tabStyle = Prefs.getString(appContext, "tabstyle", "");
        if(tabStyle.equals("")) {
            tabStyle = "#ffffff|default_1";
        }

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
        // Without navi_set, the top bar color comes from the first piece of tabstyle, so
        // "#ffffff|default_1" gives #ffffff.
        if(naviSet.equals("")) {
            naviSet = tabStyle.split(Pattern.quote("|"))[0];
        }
        // A light bar gets the default text color and the dark back button, so both stay readable
        // on it.
        Boolean isDarkColor = AppUtils.isDarkColor(naviSet);
        if(!isDarkColor) {
            topBartitle.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
            closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
        }
        if(naviSet.equals("default")) {
            naviSet = "#ffffff";
        }
        // Replacing "#" with "#1A" puts an alpha byte in front of the RRGGBB value, so #ffffff
        // becomes #1Affffff for the adapter's header color.
        menuAdapter.setHeaderColor(naviSet.replace("#", "#1A"));  // 1a=10%, 10=6%
        // White gets a drawable background with a bottom line instead of a flat fill.
        if(naviSet.equals("#ffffff")) {
            topBar.setBackgroundResource(R.drawable.line_bg_bottom);
        } else {
            topBar.setBackgroundColor(Color.parseColor(naviSet));
        }

        appVersion = AppUtils.getAppVersion(appContext);
        pointLayout = findViewById(R.id.myPoint);

        // The point header is shown only when the JS bridge is enabled or the user has points;
        // otherwise its layout is hidden.
        if (jsBridge || currentPoint > 0) {
            String[] pieces = tabStyle.split(Pattern.quote("|"));
            // A first piece that is not a hex color is replaced by white before it reaches
            // parseColor or isDarkColor below.
            if(AppUtils.isHexColor(pieces[0])) {
            } else {
                pieces[0] = "#ffffff";
            }
            String tabType = "default";
            if(pieces.length < 2) {
                String tabStyleDB = Prefs.getString(appContext, "tabstyle", "");
                if(tabStyleDB.equals("")) { //데이터 없는경우 기본값 지정
                    tabStyleDB = "#ffffff|default_1";
                }
                String[] piecesDB = tabStyleDB.split(Pattern.quote("|"));
                // 탭아이콘스타일값
                if(piecesDB.length > 1) {
                    tabType = piecesDB[1];
                }
            } else {
                tabType = pieces[1];
            }
            isDarkColor = AppUtils.isDarkColor(pieces[0]);

            if(pieces[0].equals("#ffffff")) {
                pointLayout.setBackgroundResource(R.drawable.line_bg);
            } else {
                pointLayout.setBackgroundColor(Color.parseColor(pieces[0]));
            }
            if(!isDarkColor) {
                TextView pointTitle = findViewById(R.id.point_title);
                TextView point = findViewById(R.id.point);
                TextView pointUnit = findViewById(R.id.point_unit);
                ImageView iconPoint = findViewById(R.id.icon_point);
                pointTitle.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
                point.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
                pointUnit.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
                iconPoint.setImageResource(R.drawable.icon_point_dark);
                usernameView.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
            }
            // Fills in the points and the username now; refreshCounts redraws them on every
            // resume.
            updatePointView();

            pointLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    goPointPage();
                }
            });
        } else {
            pointLayout.setVisibility(View.GONE);
        }

        // A stored settings_menu replaces the fixed news, message, coupon and customer-center
        // rows. Entries are split on "{|}" and fields on "{}", giving a type and a label. For
        // example, "news{}Notices{|}pms{}Inbox" adds a section row, then a news row titled Notices
        // and a pms row titled Inbox, each with its badge flag. The literal "null" adds no rows,
        // but the fixed rows are still cleared.
        if (!menuInfo.equals("")) {
            if (!menuInfo.equals("null")) {
                groupItem = new HashMap<String, String>();

                groupItem.put("type", "section");
                groupItem.put("list", "");
                menuAdapter.addItem(groupItem);

                String items[] = menuInfo.split(Pattern.quote("{|}"));
                for (int i=0; i < items.length; i++) {
                    if (!items[i].equals("")) {
                        String item[] = items[i].split(Pattern.quote("{}"));

                        // A cscenter entry carries its call target in the second field and an
                        // optional label in the third. A target that is not an http or byapps URL
                        // is appended in bold after the label as HTML.
                        if(item[0].equals("cscenter")) {
                            groupItem = new HashMap<String, String>();

                            groupItem.put("type", "cscenter");
                            cscall = item.length > 2 && !item[2].equals("") ? item[2] : getString(R.string.settings_menu_cscenter);
                            if(item[1].startsWith("http") || item[1].startsWith("byapps")) {
                            } else {
                                cscall += " &nbsp; &nbsp; &nbsp; <b>";
                                cscall += item[1];
                                cscall += "</b>";
                            }

                            groupItem.put("list", cscall);
                            // call keeps the raw target; the click listener uses it to choose
                            // between the main activity, a web view and the dialer.
                            groupItem.put("call", item[1]);
                            menuAdapter.addItem(groupItem);
                        } else if (!item[0].equals("")) {
                            int isNew = 0;
                            if (item[0].equals("news")) isNew = newsCount;
                            else if (item[0].equals("pms")) isNew = pushCount;
                            else if (item[0].equals("coupon")) isNew = couponCount;

                            groupItem = new HashMap<String, String>();
                            groupItem.put("type", item[0]);
                            groupItem.put("list", item[1]);
                            groupItem.put("new", ""+(isNew > 0 ? "1" : "0"));
                            menuAdapter.addItem(groupItem);
                        }
                    }
                }
            }

            // Clearing these makes the section and fixed rows below skip themselves, so only the
            // rows from settings_menu appear in this part.
            newsTitle = "";
            couponTitle = "";
            pmsTitle = "";
            cscall = "";

        } else if (!linkInfo.equals("")) {
            // Without settings_menu, settings_links tunes the fixed rows. Entry 0 sets the news
            // title unless it is "default". Entry 1 hides the coupon row with N, uses the standard
            // title with Y, or otherwise sets a custom title. Entries from index 2 on become link
            // rows further down.
            String items[] = linkInfo.split(Pattern.quote("{|}"));
            for (int i=0; i < items.length; i++) {
                if (!items[i].equals("")) {
                    String item[] = items[i].split(Pattern.quote("{}"));

                    if (i == 0) {
                        if (!item[0].equals("default")) newsTitle = item[0];
                    } else if (i == 1) {
                        if (item[0].equals("N")) couponTitle = "";
                        else if (item[0].equals("Y")) couponTitle = getString(R.string.settings_menu_coupon);
                        else couponTitle = item[0];
                    } else {
                        if (!item[0].equals("") && !item[1].equals("")) break;
                    }
                }
            }
        } else {
            // With neither preference stored, the coupon row is left out, while the news and
            // message rows keep their standard titles.
            couponTitle = "";
        }

        // A section row is added only when at least one of the news, coupon or customer-center
        // rows follows; the message row alone does not add one.
        if(!newsTitle.equals("") || !couponTitle.equals("") || !cscall.equals("")) {
            groupItem = new HashMap<String, String>();
            groupItem.put("type", "section");
            groupItem.put("list", "");
            menuAdapter.addItem(groupItem);
        }

        if (!newsTitle.equals("")) {
            groupItem = new HashMap<String, String>();
            groupItem.put("type", "news");
            groupItem.put("list", newsTitle);
            groupItem.put("new", ""+(newsCount > 0 ? "1" : "0"));
            menuAdapter.addItem(groupItem);
        }

        if (!pmsTitle.equals("")) {
            groupItem = new HashMap<String, String>();
            groupItem.put("type", "pms");
            groupItem.put("list", pmsTitle);
            groupItem.put("new", ""+(pushCount > 0 ? "1" : "0"));
            menuAdapter.addItem(groupItem);
        }

        if (!couponTitle.equals("")) {
            groupItem = new HashMap<String, String>();
            groupItem.put("type", "coupon");
            groupItem.put("list", couponTitle);
            groupItem.put("new", ""+(couponCount > 0 ? "1" : "0"));
            menuAdapter.addItem(groupItem);
        }

        if (!cscall.equals("")) {

            groupItem = new HashMap<String, String>();

            groupItem.put("type", "cscenter");
            // Here cscall is the plain value from the cscall preference. It is shown in bold after
            // the standard label and kept raw in call.
            groupItem.put("list", getString(R.string.settings_menu_cscenter)+" &nbsp; &nbsp; &nbsp; <b>" + cscall + "</b>");
            groupItem.put("call", cscall);

            menuAdapter.addItem(groupItem);
        }

        // This section opens the group that is always present: the login row when app login is
        // enabled, then the push row.
        groupItem = new HashMap<String, String>();
        groupItem.put("type", "section");
        groupItem.put("list", "");
        menuAdapter.addItem(groupItem);

        if (AppUtils.userInfo.isLoginEnabled()) {
            groupItem = new HashMap<String, String>();

            String type = AppUtils.userInfo.isLoggedIn() ? "logout" : "login";
            groupItem.put("type", type);
            groupItem.put("list", getString(AppUtils.userInfo.isLoggedIn() ? R.string.settings_logout : R.string.settings_login));

            Log.d(logTag, groupItem.toString());

            menuAdapter.addItem(groupItem); 
        }

        groupItem = new HashMap<String, String>();
        groupItem.put("type", "push");
        groupItem.put("list", getString(R.string.settings_menu_push));

        // The push switch starts on only when getMessageAgree() returns 1.
        int retStatus = AppUtils.pushManager.getMessageAgree();
        groupItem.put("on", retStatus == 1 ? "1" : "0");

        menuAdapter.addItem(groupItem);

        // settings_links entries from index 2 on become link rows. With two or fewer entries,
        // neither the section nor any link row is added.
        if (!linkInfo.equals("")) {
            String items[] = linkInfo.split(Pattern.quote("{|}"));

            if (items.length > 2) {
                groupItem = new HashMap<String, String>();

                groupItem.put("type", "section");
                groupItem.put("list", "");
                menuAdapter.addItem(groupItem);

                int link = 1;
                for (int i = 2; i < items.length; i++) {
                    if (!items[i].equals("")) {
                        String item[] = items[i].split(Pattern.quote("{}"));

                        // An entry needs both a label and a URL; one with either field empty is
                        // skipped.
                        if (!item[0].equals("") && !item[1].equals("")) {
                            String icon = "link" + link;

                            // Known sites get their own icon and do not advance the counter, while
                            // other links cycle through link1 to link4. For example, a
                            // facebook.com page followed by two other sites gets facebook, link1
                            // and link2. After link4 is used, the counter wraps back to 1.
                            if (item[1].contains("facebook.com")) icon = "facebook";
                            else if (item[1].contains("twitter.com")) icon = "twitter";
                            else if (item[1].contains("kakao.com")) icon = "kakaostory";
                            else if (item[1].contains("instagram.com")) icon = "instagram";
                            else if (item[1].contains("blog") || item[1].contains("tistory.com")) icon = "blog";
                            else if (item[1].contains("myshop/order/list") || item[1].contains("m/order_list") || item[1].contains("myp/orderlist")) icon = "delivery";
                            else link++;

                            if (link > 4) link = 1;

                            groupItem = new HashMap<String, String>();
                            groupItem.put("type", "link");
                            groupItem.put("icon", icon);
                            groupItem.put("list", item[0]);
                            groupItem.put("link", item[1]);
                            menuAdapter.addItem(groupItem);
                        }
                    }
                }
            }
        }

        groupItem = new HashMap<String, String>();
        groupItem.put("type", "section");
        groupItem.put("list", "");
        menuAdapter.addItem(groupItem);

        // The language row appears only when an app_lang preference is stored. Its subtext is the
        // native name for the current language code, and a code missing from the map leaves the
        // subtext null.
        if (!Prefs.getString(appContext, "app_lang", "").equals("")) {
            HashMap<String, String> langMap = new HashMap<>();
            langMap.put("ko", "한국어");
            langMap.put("en", "English");
            langMap.put("ja", "日本語");
            langMap.put("zh", "简体中文");
            langMap.put("tw", "繁體中文");
            langMap.put("vi", "Tiếng Việt");

            String app_lang = AppUtils.getLanguageCode(appContext);
            String subText = langMap.get(app_lang);

            groupItem = new HashMap<String, String>();
            groupItem.put("type", "lang");
            groupItem.put("list", getString(R.string.current_lang));
            groupItem.put("subtxt", subText);
            menuAdapter.addItem(groupItem);

            groupItem = new HashMap<String, String>();
            groupItem.put("type", "section");
            groupItem.put("list", "");
            menuAdapter.addItem(groupItem);
        }

        // The version row shows the installed version in bold, with a subtext saying whether a
        // newer one is available, using the same comparison as checkAppUpdate.
        int subTxtResId = R.string.toast_msg_latest_version;
        boolean isUpdateAvailable = AppUtils.isNewerVersion(appVersion, latestVersion);
        if (isUpdateAvailable) {
            subTxtResId = R.string.toast_msg_new_version;
        }

        groupItem = new HashMap<String, String>();
        groupItem.put("type", "version");
        groupItem.put("list", getString(R.string.current_version) + " <b>" + appVersion + "</b>");
        groupItem.put("subtxt", getString(subTxtResId));
        menuAdapter.addItem(groupItem);


        groupItem = new HashMap<String, String>();
        groupItem.put("type", "section");
        groupItem.put("list", "");
        menuAdapter.addItem(groupItem);


        // The debugging row appears only when the stored public IP matches one of the fixed
        // addresses or a comma-separated entry of debug_ip.
        // An empty stored IP matches nothing, not even an empty debug_ip.
        String publicIp = Prefs.getString(appContext, "public_ip", "");
        Log.d(logTag, "public_ip:" + publicIp);
        if(!publicIp.equals("")) {
            String ipArr[];
            ArrayList<String> myIp = new ArrayList<String>();
            myIp.add("203.0.113.10");
            myIp.add("203.0.113.11");
            String debug_ip = Prefs.getString(appContext, "debug_ip", "");
            Log.d(logTag, "debug_ip:" + debug_ip);
            if(debug_ip != null) {
                // Entries are matched exactly, so a space around a comma becomes part of that
                // entry and stops it from matching.
                ipArr = debug_ip.split(Pattern.quote(","));
                for (int i = 0; i < ipArr.length; i++) {
                    myIp.add(ipArr[i]);
                }
            }
            if (myIp.indexOf(publicIp) >= 0) {
                groupItem = new HashMap<>();
                groupItem.put("type", "debug");
                groupItem.put("list", "디버깅");
                groupItem.put("subtxt", Define.APP_DEV);
                menuAdapter.addItem(groupItem);
            }
        }

        // Each tap first passes its position to setSelected and then dispatches on the row's type.
        // Types with no branch, such as section rows, reach only that setSelected call.
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d(logTag, "listView.setOnItemClickListener:" + menuAdapter.getItem(position).get("list"));

                menuAdapter.setSelected(position);

                String type = menuAdapter.getItem(position).get("type");
                Log.d(logTag, "listView.setOnItemClickListener type:" + type);
                if (type.equals("news")) {
                    openWebview(menuAdapter.getItem(position).get("list"), Define.SERVER_URL+"/API6.1/news_feed.php", true, true);
                } else if (type.equals("pms")) {
                    openWebview(menuAdapter.getItem(position).get("list"), Define.SERVER_URL+"/API6.1/push_feed.php", true, true);
                } else if (type.equals("coupon")) {
                    openWebview(menuAdapter.getItem(position).get("list"), Define.SERVER_URL+"/API6.1/app_coupon.php", true, true);
                } else if (type.equals("cscenter")) {
                    // A target starting with byapps goes to the main activity, and one starting
                    // with http opens in a web view titled with the row label. Anything else is
                    // dialed as a phone number through ACTION_DIAL.
                    String url = menuAdapter.getItem(position).get("call");
                    if(url.startsWith("http") || url.startsWith("byapps")) {
                        if(url.startsWith("byapps")) {
                            openMainUrl(url);
                        } else {
                            openWebview(menuAdapter.getItem(position).get("list"), url, false, true);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
                        startActivity(intent);
                    }
                } else if (type.equals("login")) {
                    goLogin();
                } else if (type.equals("logout")) {
                    // Logging out only clears the login flag and closes the screen, with no exit
                    // animation override.
                    AppUtils.userInfo.setLoggedIn(false);
                    finish();
                } else if (type.equals("link")) {
                    openLink(menuAdapter.getItem(position).get("link"));
                } else if (type.equals("lang")) {
                    openLangSettings();
                } else if (type.equals("debug")) {
                    openDebugSettings();
                } else if (type.equals("push")) {
                    openNotiSettings();
                } else if (type.equals("version")) {
                    // Taps on the version row go through checkAppUpdate, which also drives the
                    // tester registration counted by updateTapCount.
                    checkAppUpdate();
                }
            }
        });

        registerPushResultLauncher();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * menuAdapter is null only before onCreate has built it. Otherwise the highlight is cleared,
     * and the badges, points, login row and push row are re-read, which picks up changes made on
     * the login or notification screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(logTag, "onResume");
        Log.d(logTag, "fff:" + (menuAdapter != null));

        if (menuAdapter != null) {
            menuAdapter.setSelected(-1);
            refreshCounts();
        }

        if (!pendingUrl.equals("")) {
            openMainUrl(pendingUrl);
        }
    }

    /**
     * Applies a push on or off change, where status true means on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void setPushOn(int position, Boolean status) {
        Log.d(logTag, "set_push:" + position);

        // When notifications and the message channel are enabled, the state is applied at once.
        // Otherwise the system notification settings open and the launcher callback updates the
        // row on return. The row changed is menuAdapter.selectedPosition; position is only logged.
        if (AppUtils.pushManager.isNotiEnabled("message")) {
            String isPushOn = "0";
            AppUtils.pushManager.setMessageAgree(status);
            if (status) isPushOn = "1";

            HashMap<String, String> list = menuAdapter.getItem(menuAdapter.selectedPosition);
            list.put("on", isPushOn);
            menuAdapter.updateItem(list, menuAdapter.selectedPosition);

            // The server is told the new value only after the local agreement and the row have
            // been updated.
            AppUtils.pushManager.sendPushAgree("", isPushOn);
        } else {
            AppUtils.pushManager.openNotificationSettings("", pushResultLauncher);
        }
    }

    /**
     * Builds a one-button dialog in the given context, with the app name as its title; the button
     * only dismisses it.
     */
    public void showMessageDialog(Context context, String message) {
        String title = context.getString(R.string.app_name);

        messageDialog = new MessageDialog(
                context,
                title,
                message,
                "",
                Gravity.CENTER,
                context.getString(android.R.string.yes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                }
        );

        messageDialog.show();
    }

    /**
     * Shows a toast through ToastHelper using appContext. The callback lets ToastHelper hand the
     * message to showMessageDialog instead, with the context that ToastHelper supplies.
     */
    public void showToast(String message) {
        ToastHelper.show(appContext, message, new ToastHelper.Callback() {
            @Override
            public void onMessage(Context context, String message) {
                showMessageDialog(context, message);
            }
        });
    }
}
