/*
 * Hosts the app's main web page inside a view pager and drives its start-up, settings and
 * lifecycle work. onCreate applies locale and window options and builds the pager when a cached
 * server reply exists. It then opens the splash screen, registers the device and push token, posts
 * the app log, downloads the inject script and registers four activity-result launchers. The app
 * log reply goes to handleInitResponse, which copies the server settings into Prefs and records
 * pending start and exit popups and update state. It then calls onSettingsLoaded to act on them,
 * sharing the popup fields, popupBlocked and webPageHolder with the back-press, resume and scheme
 * handlers that steer the web view.
 */
package kr.co.mimetor.jenybiny;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also receives the install referrer connection result: onCreate starts the
 * connection with this as listener, and onInstallReferrerSetupFinished stores the campaign
 * parameters and closes it.
 */
public class MainActivity extends AppCompatActivity  implements InstallReferrerStateListener {
    public static Activity currentActivity;
    /**
     * Set to this activity in onCreate; onSettingsLoaded casts it back to MainActivity and dialogs
     * are built on it, so it has to stay an Activity rather than the application context.
     */
    public static Context appContext;
    InstallReferrerClient installReferrerClient;
    /**
     * A scheme URL or the word "reload" queued for the next onResume, which reloads the web view
     * or passes it to handleScheme and then resets it to empty; empty means nothing is queued.
     */
    public static String pendingAction = "";
    /**
     * The launchers are registered in onCreate and kept static so callbacks can reach them through
     * the class, e.g. the notice result hands pushResultLauncher on to the agree dialog.
     */
    public static ActivityResultLauncher<Intent> pushResultLauncher;
    public static ActivityResultLauncher<Intent> messageResultLauncher;
    public static ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Private, and launched only from checkPushAgreement to open the notice screen.
     */
    private ActivityResultLauncher<Intent> noticeLauncher;
    private String logTag = "*>MainActivity";
    /**
     * Pager whose swiping setSwipeEnabled toggles; setupViewPager replaces its adapter each time
     * it runs.
     */
    public CustomViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    /**
     * Web page fragment taken from the pager adapter in setupViewPager; null until an adapter is
     * built and set to null again in onDestroy, so most callers either check it or wrap its use in
     * a try block.
     */
    public MainFragment webPageHolder;
    /**
     * Looked up lazily in onConfigurationChanged and used only to post the bottom-menu update onto
     * its view queue.
     */
    private TabMenu bottomMenu;

    private RelativeLayout rootLayout;

    /**
     * Read by showPendingPopup, which opens it after 1.5 s and then empties it.
     */
    private String pendingPopupUrl = "";
    /**
     * Holds "init" until onSettingsLoaded first stores today's date string; while it is "init"
     * onResume skips the badge refresh and the daily app log, and once it differs from today
     * onResume sends the app log again.
     */
    private String lastLaunchDate = "init";
    /**
     * Time in ms of the last back press that showed the "press again" toast; a second press within
     * 2000 ms of it finishes instead.
     */
    private long lastBackPressTime;
    /**
     * Update or exit confirmation dialog; reassigned for each new dialog so the button handlers
     * always dismiss the one currently held here.
     */
    public MessageDialog activeDialog;
    /**
     * Server message dialog from showMessageDialog; openNaverShopping hands its content to the
     * next screen and closes it.
     */
    public MessageDialog popupDialog;
    /**
     * Set by handleInitResponse only when the server version differs from the installed one, then
     * read by onSettingsLoaded to decide on the update dialog.
     */
    private boolean updateAvailable = false;
    /**
     * Server "forceupdate" value: "force1" gives a one-button dialog, "force2" update and quit
     * buttons, anything else an optional yes/no dialog.
     */
    private String forceUpdateType = "";
    /**
     * True when the reply asked for the plain app popup and carried no complete start banner;
     * onSettingsLoaded opens it once and resets it.
     */
    private boolean appPopupPending = false;
    /**
     * While true, onSettingsLoaded opens neither the start banner nor the app popup; this class
     * only ever sets it to true, from showPendingPopup and from the notice branch of
     * checkPushAgreement.
     */
    private boolean popupBlocked = false;
    /**
     * Raised when the server's clear_cache value changes; onSettingsLoaded then clears the web
     * view cache.
     */
    private boolean cacheClearPending = false;
    /**
     * Limits the server exit popup page to one showing per activity instance; later back presses
     * fall through to the confirm dialog or the toast.
     */
    private boolean finishPopupShown = false;
    /**
     * Start banner index, image and URL; a banner opens only when all three are non-empty, and
     * openPopBanner empties them after any banner opens.
     */
    private String startPopupIdx = "";
    private String startPopupImg = "";
    private String startPopupUrl = "";
    /**
     * Exit banner triple filled by handleInitResponse and opened by handleBackFinish, which
     * empties it after the first use.
     */
    private String endPopupIdx = "";
    private String endPopupImg = "";
    private String endPopupUrl = "";
    private MessageDialog confirmDialog;
    private LandingFragment landingFragment = null;

    /**
     * Registered on the accelerometer-rotation setting in onResume when SENSOR_ROTATION is on, and
     * unregistered in onPause, onUserLeaveHint and onDestroy; each change stores the current
     * display rotation in the application object and reapplies the orientation rule.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            ((ByappsApplication) getApplication()).displayRotation = getWindowManager().getDefaultDisplay().getRotation();
            AppUtils.applyOrientation(MainActivity.this);
        }
    };

    /**
     * Handles the return from any screen launched with messageResultLauncher: the result code is
     * ignored and only the current "message" notification state counts; if it is enabled,
     * agreement "1" is sent tagged "retarget" and the agree dialog is closed.
     */
    private void registerMessageLauncher() {
        MainActivity.messageResultLauncher  = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.d(logTag, "onActivityResult11:" + result.getResultCode());
                        if (AppUtils.pushManager.isNotiEnabled("message")) {
                            AppUtils.pushManager.sendPushAgree("retarget", "1");
                            AppUtils.pushManager.dismissAgreeDialog();
                        }
                    }
                });
    }

    /**
     * When the notice screen started from checkPushAgreement returns, the push agree dialog opens
     * whatever the result code, with pushResultLauncher for its own round trip to settings.
     */
    private void registerNoticeLauncher() {
        noticeLauncher  = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.d(logTag, "onActivityResult11:" + result.getResultCode());
                        AppUtils.pushManager.showAgreeDialog(MainActivity.pushResultLauncher);
                    }
                });
    }

    /**
     * Passes the chooser result to the web view under request code 2; if the web page has already
     * been torn down, the exception is dropped and the result is lost.
     */
    private void registerFileChooserLauncher() {
        MainActivity.fileChooserLauncher  = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            webPageHolder.webView.onFileChooserResult( 2, result.getResultCode(), result.getData());
                        } catch (Exception e) {}
                    }
                });
    }

    /**
     * Asks Firebase for the instance ID token; a non-empty token goes to sendDeviceToken, which
     * posts it only when it differs from the stored one, and topics are subscribed afterwards. The
     * success listener is bound to this activity, so the Tasks API removes it when the activity
     * stops, and failures are ignored until the next call.
     */
    private void registerFcmToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                    this,
                    new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            Log.d(logTag,logTag + " :: newToken received");
                            // A null or empty token leaves both the stored token and the topic
                            // subscriptions untouched.
                            if (newToken == null || newToken.equals("")) return;

                            sendDeviceToken( newToken);
                            AppUtils.pushManager.subscribeTopics(Boolean.TRUE);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {}
            });
        } catch (Exception e) {}
    }

    /**
     * Sets a cookie on the domain of the stored home URL, or of the localized default home when
     * none is stored yet, so the web pages receive it.
     */
    private void setBarsCookie(String cookie, int days) {
        String url = Prefs.getString(MainActivity.appContext, "homeurl", "");
        if (url.equals("")) url = AppUtils.getLocalizedHomeUrl(MainActivity.appContext);
        String domain = AppUtils.getCookieDomain(url);
        // Days become seconds for the expiry date: the 7 days used by every caller give 604800 s.
        String expires = AppUtils.formatCookieDate(days * 86400);
        // flush writes the cookie store to disk right away instead of waiting for the periodic
        // sync.
        CookieManager.getInstance().setCookie(domain,  cookie + "; expires=" + expires);
        CookieManager.getInstance().flush();
    }

    /**
     * Opened from onCreate on top of this activity while the settings request is in flight.
     */
    private void openSplashActivity() {
        Intent i = new Intent(appContext, SplashActivity.class);
        // FLAG_ACTIVITY_NO_USER_ACTION stops the system from calling onUserLeaveHint here, which
        // would otherwise unregister the rotation observer and force portrait.
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(i);
    }

    /**
     * Saves ANDROID_ID as app_uid and mirrors it into a 7-day bars_uuid cookie.
     */
    private void storeDeviceUid(Boolean call) {
        Log.d(this.logTag, "storeOpenUDID:" + call);
        try {
            String uuid = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
            Prefs.putString(appContext, "app_uid", uuid);
            setBarsCookie("bars_uuid=" + uuid, 7);
        } catch (Exception e) {}

        // With call true, used by onSettingsLoaded when no uid was stored yet, it also shows any
        // queued popup and posts the app log again, now carrying the uid.
        if (call) {
            showPendingPopup();
            sendAppLog();
        }
    }

    /**
     * Any URL containing ".gif" is copied byte for byte by SplashDownloadTask so the file stays
     * animated; everything else is decoded through Volley as an ARGB_8888 bitmap and saved as PNG.
     */
    private void loadSplashImage(String splashUrl, String tag) {
        if (splashUrl.contains(".gif")) {
            SplashDownloadTask task = new SplashDownloadTask();
            task.execute(splashUrl);
        } else {
            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    saveSplashBitmap(response);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            };

            AppUtils.requestImage(appContext, logTag, splashUrl, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
        }
    }

    /**
     * Writes the bitmap to splash.png in the app's files directory, creating the directory if
     * needed.
     */
    private void saveSplashBitmap(Bitmap response) {
        String path = getFilesDir().getAbsolutePath();
        File folder = new File(path);
        if (!folder.exists())
            folder.mkdirs();

        File file = new File(path + "/splash.png");
        try {
            file.createNewFile();
            OutputStream outputStream = new FileOutputStream(file);

            response.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();


            // Prefs change only after the file is written: newsplash points to the file and
            // savedsplash records the splash URL that loadSplashIfChanged compares against, so the
            // same URL is not fetched twice. An I/O failure leaves both keys as they were.
            String splash = Prefs.getString(appContext, "splash", "");
            Prefs.putString(MainActivity.appContext,"newsplash", path + "/splash.png");
            Prefs.putString(MainActivity.appContext,"savedsplash", splash);

        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A queued popup blocks the start popups at once and opens 1.5 s later.
     */
    private void showPendingPopup() {
        if (!pendingPopupUrl.equals("")) {
            popupBlocked = true;

            // The runnable reads pendingPopupUrl when it runs, not when it is posted, and only
            // then empties it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPopupUrl(pendingPopupUrl);
                    pendingPopupUrl = "";
                }
            }, 1500);
        }
    }

    /**
     * "Y" builds a two-page adapter with a landing page, anything else a single web page; both
     * branches take webPageHolder from the adapter, which the rest of the class relies on.
     */
    private void setupViewPager(String landing) {
        if (landing.equals("Y")) {
            pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), 2);
            webPageHolder = pagerAdapter.getWebFragment();
            landingFragment = pagerAdapter.getLandingFragment();
            viewPager.setAdapter(pagerAdapter);
            // With two pages, an offscreen limit of 1 keeps the page not in view alive as well.
            viewPager.setOffscreenPageLimit(1);
        } else {
            pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), 1);
            webPageHolder = pagerAdapter.getWebFragment();
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Rebuilds the launcher shortcuts from appShortcut, a list of entries joined by "{|}", each of
     * the form label{}url.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void registerDynamicShortcuts() {
        String dynamicShortCuts = Prefs.getString(appContext, "appShortcut","");

        int iconResId = -1;
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        Intent shortcutIntent = new Intent(appContext, MainActivity.class);
        // Example: "Cart{}/cart{|}News{}/news" yields the entries "Cart{}/cart" and "News{}/news",
        // giving shortcuts appshortcut0 and appshortcut1.
        String[] shortcutEntries = dynamicShortCuts.split(Pattern.quote("{|}"));
        ArrayList<ShortcutInfo> dynamicShortcuts = new ArrayList<>();
        for (int i = 0; i < shortcutEntries.length; i++) {
            if (shortcutEntries[i].equals("")) continue;
            String[] shortcutData = shortcutEntries[i].split(Pattern.quote("{}"));
            // Entries with fewer than two parts or an empty label or URL are skipped, and since
            // ids come from the entry index, a skipped entry leaves a gap in the ids.
            if (shortcutData.length < 2 || shortcutData[0].equals("") || shortcutData[1].equals("")) continue;

            // The icon is chosen by keyword in the lowercased URL, with the first matching test
            // winning: a URL holding both "cart" and "order" gets the cart icon. URLs with no
            // keyword keep the generic icon.
            iconResId = R.drawable.icon_shortcut;
            String iconName = shortcutData[1].toLowerCase();
            if (iconName.contains("cart") || iconName.contains("basket")) {
                iconResId = R.drawable.icon_shortcut_cart;
            } else if (iconName.contains("coupon")) {
                iconResId = R.drawable.icon_shortcut_coupon;
            } else if (iconName.contains("push")) {
                iconResId = R.drawable.icon_shortcut_push;
            } else if (iconName.contains("news")) {
                iconResId = R.drawable.icon_shortcut_news;
            } else if (iconName.contains("settings")) {
                iconResId = R.drawable.icon_shortcut_settings;
            } else if (iconName.contains("delivery") || iconName.contains("ship")) {
                iconResId = R.drawable.icon_shortcut_delivery;
            } else if (iconName.contains("order")) {
                iconResId = R.drawable.icon_shortcut_order;
            } else if (iconName.contains("mypage") || iconName.contains("myshop")) {
                iconResId = R.drawable.icon_shortcut_mypage;
            }

            // Tapping the shortcut starts this activity with ACTION_MAIN and the URL in the
            // "openurl" extra.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, "appshortcut" + i)
                    .setIntent(shortcutIntent.setAction(Intent.ACTION_MAIN).putExtra("openurl", shortcutData[1] + ""))
                    .setShortLabel(shortcutData[0] + "")
                    .setIcon(Icon.createWithResource(appContext, iconResId))
                    .build();

            dynamicShortcuts.add(shortcut);
        }
        // setDynamicShortcuts replaces the whole published set, so an empty or fully invalid
        // appShortcut removes all dynamic shortcuts.
        shortcutManager.setDynamicShortcuts(dynamicShortcuts);
    }

    /**
     * On Android O and later it asks the launcher to pin a shortcut to this activity, but only
     * where pinning is supported; older versions send the legacy INSTALL_SHORTCUT broadcast
     * instead.
     */
    private void createHomeShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent shortcutIntent = new Intent(appContext, MainActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            shortcutIntent.setAction(Intent.ACTION_MAIN);

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, getString(R.string.app_name))
                        .setIntent(shortcutIntent)
                        .setShortLabel(getString(R.string.app_name))
                        .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_launcher))
                        .build();

                Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcut);
                // The system fires this broadcast when pinning succeeds; FLAG_IMMUTABLE states the
                // mutability that Android 12 and later require for every PendingIntent.
                PendingIntent successCallback = PendingIntent.getBroadcast(appContext, /* request code */ 0, pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_IMMUTABLE);
                shortcutManager.requestPinShortcut(shortcut, successCallback.getIntentSender());
            }
        } else {
            String appPackageName = appContext.getPackageName();
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            shortcutIntent.setClassName(appContext, appPackageName + ".MainActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher));
            // duplicate false asks the legacy launcher not to add a second icon with the same
            // name.
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(addIntent);
        }
    }

    /**
     * Closes any dialog already in activeDialog first, so the button handlers below always dismiss
     * the dialog they belong to; newVer falls back to "1.0" when no version is stored.
     */
    private void showUpdateDialog() {
        String newVer = Prefs.getString(appContext, "updatever", "1.0");

        if (activeDialog != null && activeDialog.isShowing())
            activeDialog.dismiss();

        // force1 offers only the update button, which opens the store and closes the dialog.
        if (forceUpdateType.equals("force1")) {
            activeDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version_force), newVer), "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketPage();

                    activeDialog.dismiss();
                }
            });
        } else if (forceUpdateType.equals("force2")) {
            // force2 keeps the dialog open after the store opens, and its second button finishes
            // the activity.
            activeDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version_force), newVer), Gravity.CENTER, getString(android.R.string.yes), getString(R.string.quit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketPage();

                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    activeDialog.dismiss();
                    finish();
                }
            });
        } else {
            activeDialog = new MessageDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version), newVer), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketPage();

                    activeDialog.dismiss();
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    activeDialog.dismiss();
                }
            });
        }

        activeDialog.show();
    }

    /**
     * True only when Google Play services report SUCCESS; for errors the user can resolve, a
     * one-button dialog shows the result code, and other errors fail silently.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(appContext);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result))
                showMessageDialog("Google Play is Not available(" + result + ")", false);

            return false;
        }

        return true;
    }

    /**
     * True as soon as any one of the listed paths exists.
     */
    private static boolean hasSuFiles() {
        String[] exs = {
                "/sbin/su",
                "/system/su",
                "/system/bin/su",
                "/system/sbin/su",
                "/system/xbin/su",
                "/system/xbin/mu",
                "/system/bin/.ext/.su",
                "/system/usr/su-backup",
                "/data/data/com.noshufou.android.su",
                "/system/app/Superuser.apk",
                "/system/app/su.apk",
                "/system/bin/.ext",
                "/system/xbin/.ext",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };
        for (String ex : exs)
            if (new File(ex).exists())
                return true;

        return false;
    }

    /**
     * Treats the device as rooted when starting "su" does not throw, which needs the binary to be
     * found; otherwise it falls back to isRooted. A rooted device gets a dialog that cannot be
     * cancelled and whose only button finishes the activity.
     */
    private void showRootWarning() {
        boolean rooted = true;
        try {
            // The process is destroyed at once; only whether exec succeeded matters.
            Runtime.getRuntime().exec("su").destroy();
        } catch (Exception e) {
            rooted = false;
        }
        if (!rooted)
            rooted = isRooted();

        if (rooted)
            new AlertDialog.Builder(appContext)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.rooting_check))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
    }

    /**
     * Catches Error as well as Exception, so any failure to start "su" counts as not executable.
     */
    private static boolean canExecSu() {
        boolean can = true;
        try {
            Runtime.getRuntime().exec("su").destroy();
        } catch (Error e) {
            can = false;
        } catch (Exception e) {
            can = false;
        }

        return can;
    }

    /**
     * True when which prints at least one line, meaning it found su; the process is destroyed in
     * every case, and any Throwable counts as false.
     */
    private static boolean canExecWhichSu() {
        boolean can = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) can = true;

        } catch (Throwable t) {
            can = false;
        } finally {
            if (process != null) process.destroy();
        }
        return can;
    }

    /**
     * Evaluated left to right and stops at the first check that reports root.
     */
    public static boolean isRooted() {
        return hasSuFiles() || canExecSu() || canExecWhichSu() || hasTestKeys();
    }

    /**
     * Build.TAGS contains "test-keys" when the system image was signed with test keys rather than
     * release keys.
     */
    private static boolean hasTestKeys() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Downloads only when the server gave a non-empty splash URL that differs from the last one
     * saved; a completed save records that URL as savedsplash.
     */
    private void loadSplashIfChanged() {
        String newSplash = Prefs.getString(appContext, "splash", "");
        String savedSplash = Prefs.getString(appContext, "savedsplash", "");
        if (!newSplash.equals("") && !newSplash.equals(savedSplash))
            loadSplashImage(newSplash, "Splash");
    }

    /**
     * Chooses one exit action per back press, in order: an exit banner with all three fields,
     * opened once and then cleared; otherwise the server exit popup page, once per instance and
     * not when notToday_rp equals today.
     */
    private void handleBackFinish() {
        Boolean isFinishPopup = Prefs.getBoolean(appContext, "finish_popup", false);
        Boolean isFinishPopupRp = Prefs.getBoolean(appContext, "finish_app_popup", false);
        String finishPopupToday = Prefs.getString(appContext, "notToday_rp", "");
        if (!endPopupIdx.equals("") && !endPopupImg.equals("") && !endPopupUrl.equals("")) {
            openPopBanner(endPopupIdx, endPopupUrl, endPopupImg, Define.SERVER_URL + "/API6.1/app_finish_popup.php");
            endPopupIdx = "";
            endPopupUrl = "";
            endPopupImg = "";
        } else if (!finishPopupShown && isFinishPopupRp && !finishPopupToday.equals(AppUtils.getTodayDateString())) {
            openPopupUrl(Define.SERVER_URL + "/API6.1/app_finish_popup.php");
            finishPopupShown = true;
        } else if (isFinishPopup) {
            activeDialog = new MessageDialog(appContext, getString(R.string.app_name),String.format(getString(R.string.back_finish_popup), getString(R.string.app_name)), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    if (ShoppingLive.instance != null)
                        ShoppingLive.instance.closeLive();

                    activeDialog.dismiss();
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    webPageHolder.webView.bannerDismissed = false;
                    activeDialog.dismiss();
                }
            });
            activeDialog.show();
        } else if ((System.currentTimeMillis() > lastBackPressTime + 2000)) {
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.back_finish));
        } else {
            finish();
            if (ShoppingLive.instance != null)
                ShoppingLive.instance.closeLive();
        }
    }

    /**
     * Uses the server-provided package name, or this app's own package when none is stored, to
     * open the store's details page.
     */
    private void openMarketPage() {
        String packageName = Prefs.getString(appContext, "packagename", "");
        if (packageName.equals(""))
            packageName = appContext.getPackageName();

        // The package value "byapps" opens a fixed web page instead of a store details page.
        if (packageName.equals("byapps")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/market/?id=YOUR_APP_ID")));
        else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Makes sure the uid and its cookie exist, refreshes the push token and starts an advertising
     * ID fetch when none is stored.
     */
    private void initAppIdentity() {
        final String appUuid = Prefs.getString(appContext, "app_uid", "");
        final String storedDeviceId = Prefs.getString(appContext, "device_id", "");
        final String storedGaid = Prefs.getString(appContext, "app_gaid", "");

        final Long regTime = Prefs.getLong(appContext, "reg_time", 0L);
        registerFcmToken();

        if (appUuid.equals("")) storeDeviceUid(false);
        else setBarsCookie("bars_uuid=" + appUuid, 7);

        String deviceId = storedDeviceId;
        String gaid = storedGaid;
        // With RESET_DEVICE_ID on, a stored token registered more than 2*7*24*60*60 = 1,209,600 s
        // (14 days) ago, per reg_time in seconds, is treated as missing. Only the local copies are
        // cleared; Prefs keep their values until a new token or gaid is written.
        if ((Define.RESET_DEVICE_ID && !deviceId.equals("") && (regTime + (2 * 7 * 24 * 60 * 60)) < System.currentTimeMillis() / 1000)) {
            deviceId = "";
            gaid = "";
        }
        // An empty token, or one starting with "APA9", makes a second token request, but only when
        // Play services are available.
        if (deviceId.equals("") || deviceId.startsWith("APA9")) {
            if (checkPlayServices()) registerFcmToken();
        }
        // The fetch runs in the background; a limited-tracking or failed result stores nothing.
        if (gaid.equals("")) { new GaidFetchTask().execute(); }
    }

    /**
     * Runs after each successful settings reply. The cart and status bar are refreshed first, even
     * when the web page is not built yet.
     */
    private void onSettingsLoaded() {
        Log.d(this.logTag, "loaded_settings");
        AppUtils.productCart.refresh();
        applyStatusBarStyle();

        // Without a web page nothing else can be shown, so the popups, update and expiry handling
        // wait for a later reply.
        if (webPageHolder == null || webPageHolder.webView == null) return;

        ((MainActivity)appContext).refreshBadges();
        loadSplashIfChanged();

        // Start popups open only while not blocked and only during start-up (isRunning); the start
        // banner takes priority over the plain app popup, and both open 1 s later.
        if (!popupBlocked) {
            Log.d(this.logTag, "sPopIdx:" + startPopupIdx + "/sPopImg:" + startPopupImg + "/sPopUrl:" + startPopupUrl);
            // The banner is posted to the web view's queue so it opens after the view has
            // processed pending work; the triple is read when that runnable runs.
            if (!startPopupIdx.equals("") && !startPopupImg.equals("") && !startPopupUrl.equals("") && ByappsApplication.isRunning) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webPageHolder.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                openPopBanner(startPopupIdx, startPopupUrl, startPopupImg, Define.SERVER_URL + "/API6.1/app_popup.php");
                            }
                        });
                    }
                }, 1000);
            } else if (appPopupPending && ByappsApplication.isRunning) {
                appPopupPending = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openPopupUrl(Define.SERVER_URL + "/API6.1/app_popup.php");
                    }
                }, 1000);
            }
        }

        // Marks that settings have loaded today; onResume uses this to resend the app log on a
        // later day.
        lastLaunchDate = AppUtils.getTodayDateString();

        // An "expire" value of "Y" replaces the update dialog with a service-ended dialog that
        // cannot be cancelled and finishes the activity.
        String expire = Prefs.getString(appContext, "expire", "");
        if (expire.equals("Y")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.service_end))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        } else {
            if (updateAvailable)
                showUpdateDialog();
        }

        // A first launch whose uid still is not stored stores it now and posts the log again with
        // it.
        if (Prefs.getString(appContext, "app_uid", "").equals(""))
            storeDeviceUid(true);

        // Clears both the WebView cache and the web view's own cache directory when the server's
        // clear_cache value changed.
        if (cacheClearPending) {
            webPageHolder.webView.clearCache(true);
            webPageHolder.webView.clearCacheDir(null);
        }

        // Dynamic shortcuts exist only from Android O; they are rebuilt on every reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerDynamicShortcuts();

        // Ends the start-up phase for this class: later replies skip the start popups, and
        // onResume stops returning early.
        ByappsApplication.isRunning = Boolean.FALSE;
    }

    /**
     * Opens the banner screen with its index, target URL, image and the API it reports to.
     */
    private void openPopBanner(String openIdx, String openUrl, String imgUrl, String apiUrl) {
        Intent i = new Intent(appContext, PopBannerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.putExtra("openidx", openIdx);
        i.putExtra("openurl", openUrl);
        i.putExtra("imgurl", imgUrl);
        i.putExtra("apiurl", apiUrl);
        startActivity(i);

        // The start triple is emptied even when the exit banner is being opened, which
        // handleBackFinish empties itself.
        startPopupIdx = "";
        startPopupUrl = "";
        startPopupImg = "";
    }

    /**
     * Handles the return from the screen opened from the push agree dialog; only the notification
     * state is checked, not the result code, and the agreement is sent with an empty type, unlike
     * the "retarget" one of messageResultLauncher.
     */
    private void registerPushLauncher() {
        MainActivity.pushResultLauncher  = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (AppUtils.pushManager.isNotiEnabled("message")) {
                            // Agreed in the dialog and allowed in the settings: stored as the
                            // agree button stores it, before the reply changes the topics.
                            AppUtils.pushManager.setMessageAgree(true);
                            AppUtils.pushManager.sendPushAgree("", "1");
                            AppUtils.pushManager.dismissAgreeDialog();
                        }
                    }
                });
    }

    /**
     * Reports a banner click to apiUrl with op click_pop; the reply body and errors are ignored.
     */
    public void sendPopClick(String popIdx, String apiUrl) {
        ((ByappsApplication)getApplication()).popupTag = "pop_" + popIdx;
        String appLang = AppUtils.getLanguageCode(appContext);
        String appUid = Prefs.getString(appContext, "app_uid", "");
        String memId = AppUtils.userInfo.getValue("ID");
        String memType = AppUtils.userInfo.getMemberType();

        StringRequest volley = new StringRequest(Request.Method.POST, apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        })
        {
            // Runs on Volley's network thread and keeps the reply's Set-Cookie header as the
            // stored cookie, which the next request sends back.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.storeCookie(appContext, "cookie", cookie);

                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getStoredCookie(appContext, "cookie").equals(""))
                    headers.put("Cookie", AppUtils.getStoredCookie(appContext, "cookie"));

                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                // The parameters capture the values read when sendPopClick was called, even though
                // Volley builds the body later.
                Map<String, String> params = new HashMap<String, String>();
                params.put("op", "click_pop");
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("idx", popIdx);
                params.put("mem_id", memId);
                params.put("mem_type", memType);
                params.put("byapps_core_ver", "6.1.2");

                return params;
            }
        };

        VolleyHelper.getInstance(appContext).getRequestQueueInstance().add(volley);
    }

    /**
     * Posts device, app, member and install data to app_log.php; the reply is handed to
     * handleInitResponse, and errors are only logged.
     */
    public void sendAppLog() {
        String dauMau = Prefs.getString(appContext, "dau_mau", "");
        String todayDate = AppUtils.getTodayDateString();
        String dauMauVal = "";
        // Only the first log on a new day sends a dau_mau value; later logs the same day send it
        // empty.
        if (!dauMau.equals(todayDate)) {
            dauMauVal = "dau_mau";
            // Compares the first six characters of the stored and current date strings: a match
            // sends "dau", while a first log or a mismatch sends "dau_mau".
            if (!dauMau.equals("") && dauMau.substring(0, 6).equals(todayDate.substring(0, 6)))
                dauMauVal = "dau";

            Prefs.putString(appContext, "dau_mau", todayDate);
        }

        PackageManager pm = getPackageManager();
        String appPackage = appContext.getPackageName();
        // A null installer, meaning none is recorded for this package, is sent as an empty string.
        String appInstaller = pm.getInstallerPackageName(appPackage);
        if (appInstaller == null) appInstaller = "";

        String appCert = null;
        try {
            // The certificate value is the SHA-1 of the first signing certificate, Base64-encoded;
            // any failure leaves it as an empty string.
            PackageInfo packageInfo = pm.getPackageInfo(appPackage, PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            Signature cert = signatures[0];
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            sha.update(cert.toByteArray());
            // Base64.DEFAULT wraps its output and ends it with a newline, and that newline is part
            // of the sent value.
            appCert = Base64.encodeToString(sha.digest(), Base64.DEFAULT);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(logTag, "send_data_init - PackageManager.NameNotFoundException error" + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.d(logTag, "send_data_init - NoSuchAlgorithmException error" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(logTag, "send_data_init PackageInfo error:" + e.getMessage());
        }
        if (appCert == null) appCert = "";

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", "YOUR_APP_ID");
        params.put("app_uid", Prefs.getString(appContext, "app_uid", ""));
        params.put("app_gaid", Prefs.getString(appContext, "app_gaid", ""));
        params.put("enliple_au_id", Prefs.getString(appContext, "enliple_au_id", ""));
        params.put("app_os", "android");
        params.put("app_lang", AppUtils.getLanguageCode(appContext));
        params.put("byapps_ver", "6.1");
        params.put("app_ver", AppUtils.getAppVersion(appContext));
        params.put("app_package", appPackage);
        params.put("app_refer", Prefs.getString(appContext, "app_refer", ""));
        params.put("app_installer", appInstaller);
        params.put("app_cert", appCert);
        // Sent as "1" only when getMessageAgree returns exactly 1, otherwise "0".
        params.put("push_agree",  AppUtils.pushManager.getMessageAgree() == 1 ? "1" : "0");
        params.put("device_id", Prefs.getString(appContext, "device_id", ""));
        params.put("device_name", Build.MODEL);
        params.put("device_ver", Build.VERSION.RELEASE);
        params.put("mem_id", AppUtils.userInfo.getValue("ID"));
        params.put("mem_type", AppUtils.userInfo.getMemberType());
        params.put("update", Prefs.getString(appContext, "update", "0"));
        params.put("dau_mau", dauMauVal);
        // The stored leave time, sent as a decimal string, or "0" when none is stored.
        params.put("leave_time", Prefs.getLong(appContext, "leaveTime", 0L) + "");

        Log.d(logTag, "url:" + Define.SERVER_URL + "/API6.1/app_log.php");
        // A successful reply is logged in full and then applied by handleInitResponse.
        AppUtils.postRequest(logTag, appContext, Define.SERVER_URL + "/API6.1/app_log.php", params, new ValueCallback<String>() {
            public void onReceiveValue(String response) {
                AppUtils.logLong(logTag, response);
                handleInitResponse(response);
            }
        }, new ValueCallback<VolleyError>() {
            public void onReceiveValue(VolleyError error) {
                Log.d(logTag, "send_data_init onErrorResponse:" + error.getMessage());
            }
        });
    }

    /**
     * Creates the home shortcut at most once: isShortcut is set before the request, so a refused
     * pin is not retried. isAddShortcut follows the server's addshortcut flag and falls back to
     * ADD_SHORTCUT_DEFAULT before any reply.
     */
    public void addShortcutIfNeeded() {
        Boolean isShortcut = Prefs.getBoolean(appContext, "isShortcut", false);
        Boolean isAddShortcut = Prefs.getBoolean(appContext, "isAddShortcut", Define.ADD_SHORTCUT_DEFAULT);

        if (isAddShortcut && !isShortcut) {
            Prefs.putBoolean(appContext, "isShortcut", true);
            createHomeShortcut();
        }
    }

    public void setSwipeEnabled(Boolean isEnabled) {
        viewPager.setSwipeEnabled(isEnabled);
    }

    /**
     * Applies an app_log reply, and is also used to replay the cached copy kept in applogData. The
     * current badge values and not-today markers are read first, to compare against the new
     * values.
     */
    public void handleInitResponse(String json) {
        Log.d(logTag, "set_init response received");

        String oldVer = AppUtils.getAppVersion(appContext);
        String oldUuid = Prefs.getString(appContext, "app_uid", "");
        String notToday = Prefs.getString(appContext, "notToday", "");
        String notTodayRp = Prefs.getString(appContext, "notToday_rp", "");
        int badgePush = Prefs.getInt(appContext, "badge_push", 0);
        String newPush = Prefs.getString(appContext, "newpush", "");
        boolean isLockEnable = Prefs.getBoolean(appContext, "lockEnable", false);
        int badgeNews = Prefs.getInt(appContext, "badge_news", 0);
        String newNews = Prefs.getString(appContext, "newnews", "");
        int badgeCoupon = Prefs.getInt(appContext, "badge_coupon", 0);
        String newCoupon = Prefs.getString(appContext, "newcoupon", "");
        // The popup flag and the image and URL of both banners are reset, so a reply without
        // popups does not reopen the previous ones.
        appPopupPending = false;
        startPopupImg = "";
        startPopupUrl = "";
        endPopupImg = "";
        endPopupUrl = "";

        try {
            // Only the first element of "result" is read, and getString throws JSONException for
            // any missing key, which abandons the rest of the reply and jumps to the cached
            // fallback; optional keys are guarded with has().
            JSONObject result = new JSONObject(json).getJSONArray("result").getJSONObject(0);
            // Settings follow only when code is "1".
            if (result.getString("code").equals("1") ) {
                Prefs.putString(appContext, "expire", result.getString("expire"));
                String receivedNews = result.getString("newnews");
                // News badge rule: a first value is just stored, the same value clears the badge,
                // and a value that isNewerVersion ranks higher sets the badge to 1 and is stored;
                // an older value changes nothing.
                if (!TextUtils.isEmpty(receivedNews)) {
                    if (TextUtils.isEmpty(newNews))
                        Prefs.putString(appContext,"newnews", receivedNews);
                    else {
                        if (newNews.equals(receivedNews)) {
                            badgeNews = 0;
                            Prefs.putInt(appContext,"badge_news", badgeNews);
                        } else if (AppUtils.isNewerVersion(newNews, receivedNews)) {
                            badgeNews = 1;
                            Prefs.putInt(appContext,"badge_news", badgeNews);
                            Prefs.putString(appContext,"newnews", receivedNews);
                        }
                    }
                    Log.d(logTag, "badge_news_count: " + badgeNews);
                }

                // The coupon badge follows the same rule as news.
                String receivedCoupon = result.getString("newcoupon");
                if (!TextUtils.isEmpty(receivedCoupon)) {
                    if (TextUtils.isEmpty(newCoupon)) {
                        Prefs.putString(appContext,"newcoupon", receivedCoupon);
                    } else {
                        if (newCoupon.equals(receivedCoupon)) {
                            badgeCoupon = 0;
                            Prefs.putInt(appContext,"badge_coupon", badgeCoupon);
                        } else if (AppUtils.isNewerVersion(newCoupon, receivedCoupon)) {
                            badgeCoupon = 1;
                            Prefs.putInt(appContext,"badge_coupon", badgeCoupon);
                            Prefs.putString(appContext,"newcoupon",receivedCoupon);
                        }
                    }
                    Log.d(logTag,"badge_coupon_count: " + badgeCoupon);
                }

                // Unlike news and coupon, the push badge accumulates: each reply whose newpush
                // differs from the stored one adds 1, so a badge of 2 becomes 3, while the same
                // value leaves it alone.
                if (!result.getString("newpush").equals("")) {
                    if (!result.getString("newpush").equals(newPush))
                        badgePush++;

                    Prefs.putInt(appContext,"badge_push", badgePush);
                    Prefs.putString(appContext,"newpush", result.getString("newpush"));
                }
                // point must be an integer string: parseInt throws NumberFormatException, which is
                // not a JSONException and so bypasses the fallback below.
                Prefs.putInt(appContext,"apppoint", Integer.parseInt(result.getString("point")));
                // Both "Y" and "V" turn login points on.
                Prefs.putBoolean(appContext,"loginPoint", result.getString("loginpoint").equals("Y") || result.getString("loginpoint").equals("V"));
                Prefs.putString(appContext,"updatever", result.getString("updatever"));
                Prefs.putString(appContext,"txtencode", result.getString("txtencode"));
                Prefs.putBoolean(appContext,"isAddShortcut",result.getString("addshortcut").equals("Y")); //앱 아이콘 부가 기능 사용 여부
                Prefs.putString(appContext,"appShortcut",result.getString("appshortcut"));
                Prefs.putString(appContext,"packagename",result.getString("packagename"));
                Prefs.putString(appContext,"app_loading_bar", result.getString("loading_bar"));
                Prefs.putString(appContext,"app_loading_bar_bg", result.getString("loading_bar_bg"));
                Prefs.putString(appContext,"app_lang", result.getString("app_lang"));
                Prefs.putString(appContext,"host_name", result.getString("host_name"));

                // Display, menu, splash and popup settings are rewritten only when update is
                // non-empty; the update value is stored last and sent back in the next app log.
                if (!result.getString("update").equals("")) {
                    Prefs.putBoolean(appContext,"auto_login", result.getString("auto_login").equals("Y"));
                    Prefs.putString(appContext,"cscall", result.getString("cscall"));
                    Prefs.putString(appContext,"settings_menu", result.getString("settings_menu"));
                    Prefs.putString(appContext,"settings_links", result.getString("settings_links"));

                    // A non-empty splash_new takes precedence over splash.
                    if (!result.getString("splash_new").equals("")) Prefs.putString(appContext,"splash", result.getString("splash_new"));
                    else Prefs.putString(appContext,"splash", result.getString("splash"));

                    Prefs.putInt(appContext,"splash_showtime", Integer.parseInt(result.getString("splash_showtime")));
                    Prefs.putString(appContext,"splash_ani", result.getString("splash_ani"));
                    Prefs.putInt(appContext,"push_confirm", Integer.parseInt(result.getString("push_confirm")));
                    Prefs.putString(appContext,"status_set", result.getString("status_set"));
                    Prefs.putString(appContext,"navi_set", result.getString("navi_set"));
                    Prefs.putString(appContext,"tabstyle", result.getString("tabstyle"));
                    Prefs.putBoolean(appContext,"bottom_menu_show", result.getString("bottom_menu_show").equals("Y"));
                    Prefs.putBoolean(appContext,"bottom_menu_ani", result.getString("bottom_menu_ani").equals("Y"));
                    Prefs.putString(appContext,"tab_menu_sets", result.getString("tab_menu_set"));
                    Prefs.putBoolean(appContext,"finish_popup", result.getString("finish_popup").equals("Y"));
                    Prefs.putBoolean(appContext,"finish_app_popup", result.getString("finish_app_popup").equals("Y"));
                    Prefs.putString(appContext,"homeurl", result.getString("homeurl"));

                    Prefs.putString(appContext,"lc_title1", result.getString("lc_title1"));
                    Prefs.putString(appContext,"lc_url1", result.getString("lc_url1"));
                    Prefs.putString(appContext,"lc_title2", result.getString("lc_title2"));
                    Prefs.putString(appContext,"lc_url2", result.getString("lc_url2"));
                    Prefs.putString(appContext,"update", result.getString("update"));
                }

                Prefs.putString(appContext,"retarget_time", result.getString("retarget_time"));
                Prefs.putString(appContext,"retarget", result.getString("retarget"));
                // The retarget mode and delay are also handed to the cart helper, with
                // parseIntSafe guarding the delay string.
                AppUtils.productCart.setRetarget(result.getString("retarget"), AppUtils.parseIntSafe(result.getString("retarget_time")));
                Prefs.putString(appContext,"script_api", result.getString("script_api"));
                Prefs.putString(appContext,"adid_prevent", result.getString("adid_prevent"));
                Prefs.putString(appContext,"channel_id", result.getString("channel_id"));
                Prefs.putString(appContext,"http_block", result.getString("http_block"));
                // Stored as "Y" only for an explicit "Y"; a missing key counts as "N", which
                // onCreate later uses to build the pager.
                Prefs.putString(appContext,"app_landing", result.has("app_landing") && result.getString("app_landing").equals("Y") ? "Y" : "N");

                // Optional keys fall back to defaults, so older replies still parse.
                Prefs.putString(appContext,"debug_ip", result.has("debug_ip") ? result.getString("debug_ip") : "");
                Prefs.putString(appContext,"public_ip", result.has("public_ip") ? result.getString("public_ip") : "");
                Prefs.putString(appContext,"uuid_enable", result.has("uuid_enable") ? result.getString("uuid_enable") : "N");
                Prefs.putString(appContext,"secret_key", result.has("secret_key") ? result.getString("secret_key") : "N");

                Prefs.putString(appContext,"cart_bg", result.getString("cart_bg"));
                Prefs.putString(appContext,"pop_cart_custom", result.getString("pop_cart_custom"));
                Prefs.putString(appContext,"cart_img", result.getString("cart_img"));
                Prefs.putString(appContext,"wish_bg", result.getString("wish_bg"));
                Prefs.putString(appContext,"pop_wish_custom", result.getString("pop_wish_custom"));
                Prefs.putString(appContext,"wish_img", result.getString("wish_img"));

                refreshBadges();

                // On a first run there is no cached reply, so the pager is built here. applogData
                // is written only at the end of this branch, so this check still sees the previous
                // cache, and later launches build the pager in onCreate.
                if (Prefs.getString(appContext, "applogData", "").equals(""))
                    setupViewPager(result.has("app_landing") && result.getString("app_landing").equals("Y") ? "Y" : "N");

                // Update state is recomputed only when the versions differ, and isNewerVersion
                // decides whether the server version is ahead; equal versions keep the earlier
                // flags.
                if (!result.getString("updatever").equals(oldVer)) {
                    updateAvailable = AppUtils.isNewerVersion(oldVer, result.getString("updatever"));
                    forceUpdateType = result.getString("forceupdate");
                }

                // The start banner needs all three fields and must not have been dismissed for
                // today, that is notToday not equal to today.
                if (!result.getString("spop_idx").equals("") &&
                    !result.getString("spop_img").equals("") &&
                    !result.getString("spop_url").equals("") &&
                    !notToday.equals(AppUtils.getTodayDateString())) {
                    startPopupIdx = result.getString("spop_idx");
                    startPopupImg = result.getString("spop_img");
                    startPopupUrl = result.getString("spop_url");
                } else if (result.getString("appopup").equals("Y") && !notToday.equals(AppUtils.getTodayDateString())) {
                    appPopupPending = true;
                }

                // The exit banner uses its own not-today marker, notToday_rp, so the start and
                // exit popups are dismissed separately.
                if (!result.getString("epop_idx").equals("") && !result.getString("epop_img").equals("") &&
                    !result.getString("epop_url").equals("") && !notTodayRp.equals(AppUtils.getTodayDateString())) {
                    endPopupIdx = result.getString("epop_idx");
                    endPopupImg = result.getString("epop_img");
                    endPopupUrl = result.getString("epop_url");
                    String endPopupTitle = result.getString("epop_title");
                    String endPopupReminder = result.getString("epop_reminder");
                }

                // msg_pop "1" asks for a one-button dialog; otherwise, or when one is already
                // showing, the message becomes a toast.
                if (!result.getString("msg").equals("")) {
                    boolean isPopup = result.has("msg_pop") && result.getString("msg_pop").equals("1");
                    showMessageDialog(result.getString("msg"), isPopup);
                }

                // The cache is cleared once per distinct clear_cache value; storing it as
                // clearDate stops the same value from clearing again.
                if (!result.getString("clear_cache").equals("")) {
                    String oldClearDate = Prefs.getString(appContext, "clearDate", "");
                    String newClearDate = result.getString("clear_cache");
                    if (!newClearDate.equals(oldClearDate)) {
                        cacheClearPending = true;
                        Prefs.putString(appContext,"clearDate", newClearDate);
                    }
                }

                // Enables remote debugging of WebView contents for the whole process; a later
                // reply without the flag does not turn it off.
                if (result.has("isDebug") && result.getString("isDebug").equals("Y")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    ByappsApplication.isDebugMode = true;
                }

                // Uses the pager built above and the fields set in this branch.
                onSettingsLoaded();
                Prefs.putString(appContext, "applogData", json);
            } else if (result.has("init")) {
                sendAppLog();
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // On a parse error the last cached reply is applied instead; only replies that parsed
            // fully up to the caching step above are ever cached.
            String applogData = Prefs.getString(appContext, "applogData", "");
            if (!applogData.equals("")) handleInitResponse(applogData);
        }
    }

    /**
     * status_set holds a color, optionally followed by "|" and further options; only the first
     * part is used here, defaulting to black, and Color.parseColor throws on a malformed value.
     */
    public void applyStatusBarStyle() {
        String statusBar = Prefs.getString(appContext, "status_set", "");
        if (statusBar.equals("")) statusBar = "#000000";
        // Pattern.quote is needed because "|" alone is regex alternation and would split between
        // every character.
        String[] statusOpt = statusBar.split(Pattern.quote("|"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(statusOpt[0]));

            // light status bar icons only on a light status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.isDarkColor(statusOpt[0])) {
                try {
                    // The flag is set on the web fragment's body view; before that view exists,
                    // the exception is dropped and the icons stay as they are.
                    rootLayout = webPageHolder.itemBody;
                    int flags = rootLayout.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    rootLayout.setSystemUiVisibility(flags);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Stores the dialog in confirmDialog so its button can dismiss it; ctx is the context
     * ToastHelper passes back.
     */
    public void showAlertDialog(Context ctx, String message) {
        confirmDialog = new MessageDialog(ctx, ctx.getString(R.string.app_name), message, "", Gravity.CENTER, ctx.getString(android.R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * When ToastHelper calls back onMessage, the message is shown as an alert dialog on the
     * context it passes, instead of a toast.
     */
    public void showToast(final String message) {
        ToastHelper.show(appContext, message, new ToastHelper.Callback() {
            @Override
            public void onMessage(Context ctx, String message) {
                showAlertDialog(ctx, message);
            }
        });
    }

    /**
     * One-button mode opens a new dialog only when none is showing; a second message arriving
     * meanwhile, and any message with isOneButton false, becomes a toast.
     */
    public void showMessageDialog(String message, boolean isOneButton) {
        if (isOneButton && (popupDialog == null || !popupDialog.isShowing())) {
            popupDialog = new MessageDialog(appContext, getString(R.string.app_name), message, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                }
            });

            popupDialog.show();
        } else {
            showToast(message);
        }
    }

    /**
     * Posts the token only when it differs from the stored one; either way the token and the
     * current time in seconds, used by initAppIdentity's two-week reset, are stored at once.
     */
    public void sendDeviceToken(final String token)
    {
        Long regTime = System.currentTimeMillis() / 1000;
        String storedToken = Prefs.getString(appContext, "device_id", "");
        // An unchanged token sends no request, so repeated callbacks with the same token are
        // cheap.
        if (!storedToken.equals(token))
        {
            StringRequest volley = new StringRequest(Request.Method.POST, Define.SERVER_URL + "/API6.1/push_token.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(logTag, "storeRegistrationId ssend token:" +response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Not sent: the token the server has stays stored, so the next callback sends
                    // this one again.
                    Prefs.putString(appContext, "device_id", storedToken);
                }
            })
            {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String cookie = response.headers.get("Set-Cookie");
                    AppUtils.storeCookie(appContext, "cookie", cookie);

                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    if (!AppUtils.getStoredCookie(appContext, "cookie").equals(""))
                        headers.put("Cookie", AppUtils.getStoredCookie(appContext, "cookie"));

                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_id", "YOUR_APP_ID");
                    // ANDROID_ID is read directly, the same source storeDeviceUid saves as
                    // app_uid, so the value is present even before app_uid is stored.
                    params.put("app_uid", Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID));
                    params.put("device_id", token);
                    params.put("byapps_core_ver", "6.1.2");

                    return params;
                }
            };

            VolleyHelper.getInstance(appContext).getRequestQueueInstance().add(volley);
        }

        // Written before the request completes; if it then fails, the error listener above puts
        // the older token back.
        Prefs.putString(appContext, "device_id", token);
        Prefs.putLong(appContext, "reg_time", regTime);
    }

    /**
     * The total is only logged; the tab menu and the landing page refresh their badges without a
     * count from here.
     */
    public void refreshBadges() {
        int badgeCount = Prefs.getInt(appContext, "badge_news", 0)
                + Prefs.getInt(appContext, "badge_push", 0)
                + Prefs.getInt(appContext, "badge_coupon", 0);

        Log.d(logTag, "badgeRefresh: " + badgeCount);
        // Each view is refreshed only when it exists, so this is callable before the pager or the
        // landing page is built.
        if (webPageHolder != null && webPageHolder.webView != null && webPageHolder.webView.bottomMenu != null)
            webPageHolder.webView.bottomMenu.refreshBadge();

        if (landingFragment != null)
            landingFragment.updateBadges();
    }

    /**
     * Only an OK response reads the referrer; unsupported or unavailable services just fall
     * through to closing the connection.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.d(this.logTag, "onInstallReferrerSetupFinished:" + responseCode);
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = installReferrerClient.getInstallReferrer();
                    if (response != null) {
                        String referrerUrl = response.getInstallReferrer();
                        if (!referrerUrl.equals("")) {
                            // The referrer arrives as a bare query string; prefixing a base URL
                            // and "?" lets Uri read its parameters, which getQueryParameter
                            // returns decoded.
                            String referrer = "http://referrer.example?" + referrerUrl;
                            Uri uri = Uri.parse(referrer);

                            String urlParam = "";
                            if (uri.getQueryParameter("utm_source") != null)
                                urlParam += "&utm_source=" + uri.getQueryParameter("utm_source");
                            if (uri.getQueryParameter("utm_medium") != null)
                                urlParam += "&utm_medium=" + uri.getQueryParameter("utm_medium");
                            if (uri.getQueryParameter("utm_campaign") != null)
                                urlParam += "&utm_campaign=" + uri.getQueryParameter("utm_campaign");
                            // Drops the leading "&": source g and campaign s give
                            // "&utm_source=g&utm_campaign=s", trimmed to
                            // "utm_source=g&utm_campaign=s".
                            if (!urlParam.equals(""))
                                urlParam = urlParam.substring(1);

                            String redirectUrl = "";
                            if (uri.getQueryParameter("openurl") != null) redirectUrl += uri.getQueryParameter("openurl");
                            Prefs.putString(appContext,"app_refer", urlParam);

                            // The referrer's openurl is kept only while the notice has not been
                            // confirmed, i.e. on a fresh install; otherwise an empty value is
                            // stored.
                            String noticeConfirm = Prefs.getString(appContext, "notice_confirm", "");
                            if (!noticeConfirm.equals("")) redirectUrl = "";
                            Prefs.putString(appContext,"app_refer_openurl", redirectUrl);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                break;
        }

        // The connection is closed after any response code, so the referrer is read once per
        // activity creation.
        installReferrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {}

    /**
     * Posts app info to the inject script API; a non-empty reply replaces the stored script, while
     * an empty reply or an error keeps the old one.
     */
    public void downloadInjectScript() {
        String appUid = Prefs.getString(appContext, "app_uid", "");
        String appLang = AppUtils.getLanguageCode(appContext);
        String appVer = AppUtils.getAppVersion(appContext);
        Log.d(logTag, "download_inject_script:" + Define.SERVER_URL + Define.APP_SCRIPT);

        StringRequest volley = new StringRequest(Request.Method.POST, Define.SERVER_URL + Define.APP_SCRIPT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // After storing, isLatestScript runs 0.5 s later on the web view's queue and sets
                // scriptLatest, which the web view reads; the debug toasts report the outcome.
                if (!response.equals("")) {
                    Prefs.putString(appContext, "inject_js_set", response);
                    ToastHelper.showDebug(appContext, "inject_js_set download success", null);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webPageHolder.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (AppUtils.isLatestScript(MainActivity.this)) {
                                                Log.d(logTag, "download_inject_script(지금 최신 버전입니다) :" + Define.SERVER_URL + Define.APP_SCRIPT);
                                                webPageHolder.webView.scriptLatest = true;
                                                ToastHelper.showDebug(appContext, "지금 최신 버전입니다.", null);
                                            } else {
                                                Log.d(logTag, "download_inject_script(지금 최신 버전 아닙니다) :" + Define.SERVER_URL + Define.APP_SCRIPT);
                                                webPageHolder.webView.scriptLatest = false;
                                                ToastHelper.showDebug(appContext, "지금 최신 버전 아닙니다!", null);
                                            }
                                        } catch (Exception e) {}
                                    }
                                });
                            } catch (Exception e) {}
                        }
                    }, 500);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        })
        {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.storeCookie(appContext, "cookie", cookie);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getStoredCookie(appContext, "cookie").equals(""))
                    headers.put("Cookie", AppUtils.getStoredCookie(appContext, "cookie"));

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_id", "YOUR_APP_ID");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", appLang);
                params.put("byapps_ver", "6.1");
                params.put("app_ver", appVer);
                params.put("byapps_core_ver", "6.1.2");
                // host_name comes from the settings reply, with a fixed default before any reply.
                params.put("host_name", Prefs.getString(appContext, "host_name", "cafe24"));

                return params;
            }
        };

        VolleyHelper.getInstance(appContext).getRequestQueueInstance().add(volley);
    }

    /**
     * super.onBackPressed is never called, so the activity closes only through finish() in
     * handleBackFinish.
     */
    @Override
    public void onBackPressed() {
        try {
            // Pager on item 0 with two child views: back is not passed to the web history here,
            // only to the exit flow.
            if (viewPager.getCurrentItem() == 0 && viewPager.getChildCount() == 2) {
                // Without a dismissed banner, the first press shows the toast; a second within
                // 2000 ms reaches handleBackFinish, where the same time check fails and, with no
                // popups pending, it finishes. Example: presses at t=0 and t=1500 ms exit.
                if (!webPageHolder.webView.bannerDismissed && (System.currentTimeMillis() > lastBackPressTime + 2000)) {
                    lastBackPressTime = System.currentTimeMillis();
                    showToast(getString(R.string.back_finish));
                    return;
                } else if (!webPageHolder.webView.bannerDismissed) {
                    handleBackFinish();
                    return;
                }
                webPageHolder.webView.bannerDismissed = false;
            } else {
                // Inside a popup window, back walks the popup's history first, and with no history
                // left the page is asked to close itself through self.close().
                if (webPageHolder.webView.popupOpened && webPageHolder.webView.canGoBack()) {
                    webPageHolder.webView.goBack();
                    return;
                } else if (webPageHolder.webView.popupOpened) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webPageHolder.webView.evaluateJavascript("self.close()", null);
                        }
                    });
                    return;
                } else if (webPageHolder.webView.canGoBack()) {
                    webPageHolder.webView.bannerDismissed = false;
                    webPageHolder.webView.goBack();
                    return;
                } else if (!webPageHolder.webView.bannerDismissed && !webPageHolder.webView.canGoBack()) {
                    if ((System.currentTimeMillis() > lastBackPressTime + 2000)) {
                        lastBackPressTime = System.currentTimeMillis();
                        showToast(getString(R.string.back_finish));
                        return;
                    } else {
                        handleBackFinish();
                        return;
                    }
                } else if (!webPageHolder.webView.bannerDismissed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ByappsApplication.isRunning = Boolean.FALSE;
                    }
                    return;
                }

                // A back press while a banner was just dismissed only clears the flag, so it is
                // used up and the next press goes through the rules above.
                webPageHolder.webView.bannerDismissed = false;
            }
        } catch (Exception e) {}
    }

    /**
     * Resizes the web view to the new display height in pixels for portrait or landscape, then
     * records whether keyboard height is ignored and schedules a bottom menu update.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // getSize gives the display size in the new orientation, so the web view height
            // follows it: for example, 1080 by 2280 gives 2280 in portrait and 1080 in landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Display display = getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int height = point.y;

                Log.d(logTag, "세로모드" + height);
                try {
                    ViewGroup.LayoutParams layoutParams = webPageHolder.webView.getLayoutParams();
                    layoutParams.height = height;
                    webPageHolder.webView.setLayoutParams(layoutParams);
                } catch (Exception e) {}
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Display display = getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int height = point.y;

                Log.d(logTag, "가로모드" + height);
                try {
                    ViewGroup.LayoutParams layoutParams = webPageHolder.webView.getLayoutParams();
                    layoutParams.height = height;
                    webPageHolder.webView.setLayoutParams(layoutParams);
                } catch (Exception e) {}
            }

            // On phones, keyboard height is ignored in the 90 and 270 degree rotations and honored
            // upright or upside down; tablets keep their current setting.
            if (!AppUtils.isTablet(appContext)) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                    webPageHolder.webView.ignoreKeyboardHeight = false;
                else
                    webPageHolder.webView.ignoreKeyboardHeight = true;
            }

            // With the scroll locked, the bottom menu is left as it is.
            if (webPageHolder.webView.scrollLocked) return;

            if (bottomMenu == null)
                bottomMenu = findViewById(R.id.bottomMenu);

            // The 400 ms delay and the post to the menu's queue let the new layout settle before
            // updateBottomMenu measures it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            webPageHolder.webView.updateBottomMenu();
                        }
                    });
                }
            }, 400);
        } catch (Exception e) {}
    }

    /**
     * The order matters: locale and window setup come before setContentView, and the launchers are
     * registered last but still inside onCreate, which registerForActivityResult requires before
     * the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        // User info is initialised before any request, since sendAppLog reads the member ID and
        // type from it.
        AppUtils.userInfo.init(MainActivity.this);

        // set_lang holds language and country joined by "_", e.g. "ko_KR" becomes
        // Locale("ko","KR"); a value without "_" throws ArrayIndexOutOfBoundsException.
        String stringLang = Prefs.getString(MainActivity.this,"set_lang", "");
        if (!stringLang.equals("")) {
            String[] codes = stringLang.split("_");
            Locale locale = new Locale(codes[0], codes[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // Without sensor rotation the activity is locked to portrait.
        if (!Define.SENSOR_ROTATION) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the web page can stay
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        // The statics are set before anything that reads appContext, which includes everything
        // below.
        MainActivity.appContext = this;
        MainActivity.currentActivity = MainActivity.this;
        CookieManager.getInstance().setAcceptCookie(true);
        // The referrer client reports through onInstallReferrerSetupFinished, which stores the
        // campaign data for the app log.
        installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        installReferrerClient.startConnection(this);

        setContentView(R.layout.main_viewpager);
        viewPager = findViewById(R.id.vpPager);

        // A cached reply means settings are known, so the pager is built at once from the cached
        // app_landing value; on a first run handleInitResponse builds it.
        String applogData = Prefs.getString(appContext, "applogData", "");
        if (!applogData.equals("")) {
            setupViewPager(Prefs.getString(appContext, "app_landing", "N"));
        }

        // When ROOT_CHECK is on, the root check runs before any server work, though its dialog
        // does not stop the calls below.
        if (Define.ROOT_CHECK)
            showRootWarning();

        // initAppIdentity runs before sendAppLog: on a first launch its storeDeviceUid(false)
        // writes app_uid synchronously, so the log request already carries it, while the token and
        // advertising ID arrive later and may miss it.
        openSplashActivity();
        initAppIdentity();
        sendAppLog();
        downloadInjectScript();
        // All four result launchers are registered here, before the activity starts, so other code
        // can launch them later.
        registerPushLauncher();
        registerMessageLauncher();
        registerFileChooserLauncher();
        registerNoticeLauncher();
    }

    /**
     * Other request codes get only the default handling in super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's own upload: FileUploader.openCamera asked for the picture with 10002.
        if (requestCode == 10002 && resultCode == RESULT_OK && data != null)
            FileUploader.getInstance(this, webPageHolder.webView).startUpload(data.getData());
    }

    /**
     * Tears down the web view, releases rotation handling and resets the state kept on the
     * application object; an exception anywhere skips the rest of the block, but super.onDestroy
     * still runs.
     */
    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestory");

        try {
            webPageHolder.webView.clearCache(true);
            webPageHolder.webView.clearCacheDir(null);
            // Loading is stopped and the clients are detached before destroy, so no page callback
            // runs during teardown.
            webPageHolder.webView.stopLoading();
            webPageHolder.webView.setWebChromeClient(null);
            webPageHolder.webView.setWebViewClient(null);
            webPageHolder.webView.removeAllViews();
            webPageHolder.webView.destroy();
            webPageHolder.webView = null;
            webPageHolder = null;

            // With sensor rotation, the observer is dropped and the orientation request is put
            // back to portrait.
            if (Define.SENSOR_ROTATION) {
                getContentResolver().unregisterContentObserver(rotationObserver);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            ((ByappsApplication) getApplication()).displayRotation = 0;
            ((ByappsApplication) getApplication()).popupTag = "";
            if (ShoppingLive.instance != null)
                ShoppingLive.instance.closeLive();
        } catch (Exception e) { e.printStackTrace(); }

        Log.d(logTag, "ondestory - -end");
        super.onDestroy();
    }

    /**
     * Launcher-type intents are left alone; any other intent becomes the activity's current
     * intent, so getIntent returns it, and is passed to handleDeeplink.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent");
        Log.d(logTag, "onNewIntent : " + intent.getAction());
        Log.d(logTag, "onNewIntent : " + intent.getCategories());

        if (intent != null) {
            try {
                // The action is compared with != rather than equals.
                if (intent.getAction() != Intent.ACTION_MAIN && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    setIntent(intent);
                    AppUtils.handleDeeplink(intent, "");
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Pauses the web view when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            webPageHolder.webView.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process, which is why
            // onResume calls resumeTimers.
            webPageHolder.webView.pauseTimers();

            if (Define.SENSOR_ROTATION)
                getContentResolver().unregisterContentObserver(rotationObserver);
        } catch (Exception e) {}
    }

    /**
     * Every permission result goes to the web view's handler; super is not called, and the
     * annotation silences that lint check.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            webPageHolder.webView.onPermissionResult(requestCode, permissions, grantResults);
        } catch (Exception e) {}
    }

    /**
     * Resumes the web view and runs the work deferred while the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume isRunning:" + ByappsApplication.isRunning);
        // While start-up is running (isRunning), resume does nothing; onSettingsLoaded clears the
        // flag after the first settings reply.
        if (ByappsApplication.isRunning) {
            return;
        }

        try {
            webPageHolder.webView.onResume();
            webPageHolder.webView.resumeTimers();
            // Badge counts may have changed while the activity was in the background.
            webPageHolder.tabMenu.refreshBadge();

            if (Define.SENSOR_ROTATION)
                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);

            // On a phone that left landscape while paused, the ignored keyboard height is switched
            // off and a UI change is flagged, so the bottom menu is relaid out.
            if (webPageHolder.webView.ignoreKeyboardHeight && !AppUtils.isTablet(appContext)){
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    webPageHolder.webView.ignoreKeyboardHeight = false;
                    webPageHolder.webView.systemUiChanged = true;
                }
            }

            // The flag is reset before the 400 ms delayed update, so only one update is scheduled
            // per change.
            if (webPageHolder.webView.systemUiChanged) {
                webPageHolder.webView.systemUiChanged = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bottomMenu.post(new Runnable() {
                                @Override
                                public void run() {
                                    webPageHolder.webView.updateBottomMenu();
                                }
                            });
                        } catch (Exception e) {}
                    }
                }, 400);
            }

            // After the first load, resuming refreshes the badges, and resuming on a later day
            // posts the app log again, which counts toward the daily active figures.
            if (!lastLaunchDate.equals("init")) refreshBadges();
            if (!lastLaunchDate.equals("init") && !lastLaunchDate.equals(AppUtils.getTodayDateString()))
                sendAppLog();

            // A queued "reload" reloads the current page; any other queued value is treated as a
            // scheme URL.
            if (!pendingAction.equals("")) {
                if (pendingAction.equals("reload")) webPageHolder.webView.reload();
                else handleScheme(pendingAction);

                pendingAction = "";
            }
        } catch (Exception e) { Log.d(logTag, "onresume error:" + e.getMessage()); }

        Log.d(logTag, "-----------------------");
    }

    /**
     * onUserLeaveHint runs when the user sends the activity to the background, e.g. with Home;
     * with sensor rotation the observer is dropped and portrait is forced until onResume registers
     * it again.
     */
    @Override
    protected void onUserLeaveHint() {
        Log.d(this.logTag, "onUserLeaveHint:" + ((ByappsApplication) getApplication()).getForegroundState());
        super.onUserLeaveHint();

        if (Define.SENSOR_ROTATION) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void handleScheme(String openUrl) {
        handleSchemeWithParams(openUrl, "");
    }

    public void handleSchemeWithParams(String openUrl, String openParams) {
        try {
            String message;
            if (openUrl.startsWith("byapps://")) {
                if (openUrl.startsWith("byapps://js_")) {
                    final String script = openUrl.replaceFirst("byapps://js_", "");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webPageHolder.webView.evaluateJavascript(script, null);
                        }
                    });
                } else {
                    // clearCache clears both caches and shows a toast; deBug turns on WebView
                    // debugging; showSettings opens the settings screen without a toast.
                    if (openUrl.equals("byapps://clearCache")) {
                        webPageHolder.webView.clearCache(true);
                        webPageHolder.webView.clearCacheDir(null);
                        message = getString(R.string.clear_cache);
                    } else if (openUrl.equals("byapps://deBug")) {
                        WebView.setWebContentsDebuggingEnabled(true);
                        message = "Debugging Enabled";
                    } else if (openUrl.equals("byapps://showSettings")) {
                        webPageHolder.webView.openSettings();
                        return;
                    } else {
                        String realUrl = openUrl.replaceFirst("byapps://", "http://");
                        AppUtils.openMainWebUrl(realUrl, "", true);
                        return;
                    }
                    showToast(message);
                }
            } else {
                // Exceptions, e.g. when the web page is not built yet, are dropped and the URL is
                // not opened.
                AppUtils.openMainWebUrl(openUrl, openParams, true);
            }
        } catch (Exception e) {}
    }

    @Override
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    /**
     * The first check either shows the notice screen or asks for push agreement, then opens any
     * queued popup.
     */
    public void checkPushAgreement() {
        String lastCheckDate = Prefs.getString(appContext, "pushAgreeCheckDate", "");
        int pushAgree = (AppUtils.pushManager.getMessageAgree() == 1) ? 1 : 0;
        int showPushAgree = Prefs.getInt(appContext, "push_confirm", 0);
        String noticeConfirm = Prefs.getString(appContext, "notice_confirm", "");

        applyStatusBarStyle();
        // Only when the notice has not been confirmed and the default locale is exactly Korea
        // (ko_KR): start popups are blocked and the notice screen opens, and its result later
        // opens the push agree dialog.
        if (noticeConfirm.equals("") && Locale.getDefault().equals(Locale.KOREA)) {
            popupBlocked = true;
            Intent i = new Intent(appContext, NoticeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            noticeLauncher.launch(i);
        } else if (pushAgree == 0) {
            // Without message agreement, the dialog opens on the first check or once push_confirm
            // days have passed since pushAgreeCheckDate; for example, push_confirm 7 and a last
            // check 8 days ago shows it, while push_confirm 0 never repeats it.
            if (lastCheckDate.equals("") || (showPushAgree > 0 && AppUtils.daysSince(lastCheckDate) >= showPushAgree))
                AppUtils.pushManager.showAgreeDialog(MainActivity.pushResultLauncher);
        }

        // The queued popup is shown on both paths, including after the notice screen was launched.
        showPendingPopup();
    }

    /**
     * Opens the live shopping screen on the channel page for the stored channel_id, sliding in
     * from the side.
     */
    public void openNaverShopping() {
        String shoppingUrl = "https://shoppinglive.naver.com/externals/byapps/channels/" + Prefs.getString(getBaseContext(),"channel_id" , "");
        Log.d("naverShoppingOpen>>", shoppingUrl);
        Intent intent = new Intent(getBaseContext(), ShoppingLive.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("isApi", false);
        intent.putExtra("isTopbar", false);
        intent.putExtra("title", "네이버");
        intent.putExtra("url", shoppingUrl);
        intent.putExtra("fromSettings", false);
        intent.putExtra("ani", "side");

        // A showing message dialog with content has that content passed on as dialogContent and is
        // closed.
        if (popupDialog != null && popupDialog.isShowing()) {
            String dialogContent = popupDialog.getContent();
            if (!TextUtils.isEmpty(dialogContent)) {
                intent.putExtra("dialogContent", dialogContent);
                popupDialog.dismiss();
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * Opens a server popup page in WebviewActivity; bannerDismissed is reset so the next back
     * press is handled normally.
     */
    public void openPopupUrl(String popupUrl) {
        Log.d(logTag, "popup:" + popupUrl);
        webPageHolder.webView.bannerDismissed = false;
        String anim = "up";
        Boolean isTopbar = Boolean.FALSE;
        // Retarget pages get a click tag of the current Unix time in seconds, set as popupTag
        // "retarget_" plus the tag and as a 7-day bars_vcode cookie.
        if (popupUrl.contains("/API6.1/app_retarget_cart.php") || popupUrl.contains("byapps_retarget_service")) {
            String clickTag = System.currentTimeMillis() / 1000L + "";
            ((ByappsApplication)getApplication()).popupTag = "retarget_" + clickTag;
            setBarsCookie("bars_vcode=" + clickTag, 7);
        }

        // Feed, coupon, reward and feedback pages slide in from the side with a top bar; all other
        // pages slide up without one.
        if (popupUrl.contains("/API6.1/news_feed.php") || popupUrl.contains("/API6.1/push_feed.php")
         || popupUrl.contains("/API6.1/app_coupon.php")    || popupUrl.contains("/API6.1/reward_list.php")
         || popupUrl.contains("/API6.1/app_feedback.php")) {
            anim = "side";
            isTopbar = Boolean.TRUE;
        }

        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", true);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("url", popupUrl);
        intent.putExtra("ani", anim);
        startActivity(intent);

        // The transition is set right after startActivity, which is when it applies to the
        // activity being opened.
        overridePendingTransition((anim.equals("side")) ? R.anim.slide_in_right : R.anim.slide_in_up, R.anim.scale_down);
    }

    /**
     * Streams the GIF to splash.gif off the main thread; any exception is dropped, and then Prefs
     * stay unchanged.
     */
    private class SplashDownloadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String sUrl = params[0];
            try {
                String path = getFilesDir().getAbsolutePath();
                File folder = new File(path);
                if (!folder.exists())
                    folder.mkdirs();

                File file = new File(path + "/splash.gif");
                file.createNewFile();
                InputStream inputStream = new URL(sUrl).openStream();

                try {
                    OutputStream outputStream = new FileOutputStream(file);
                    try {
                        byte[] data = new byte[2048];
                        int bytesRead;
                        // read returns -1 at the end of the stream, so the loop ends there; a
                        // zero-length read just writes nothing.
                        while((bytesRead = inputStream.read(data, 0, data.length)) >= 0)
                            outputStream.write(data, 0, bytesRead);
                    } finally {
                        outputStream.close();
                    }
                } finally {
                    inputStream.close();
                }

                // As in saveSplashBitmap, newsplash and savedsplash are written only after the
                // full file has been copied.
                String splash = Prefs.getString(appContext, "splash", "");
                Prefs.putString(appContext,"newsplash", path + "/splash.gif");
                Prefs.putString(appContext,"savedsplash", splash);
            } catch(Exception exception) {}

            return null;
        }
    }

    /**
     * Fetches the advertising ID off the main thread, where getAdvertisingIdInfo must not be
     * called.
     */
    private class GaidFetchTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String gaid_replace = "";
            try {
                AdvertisingIdClient.Info adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                // With limited ad tracking the ID is not read, and an empty string is returned.
                if (adInfo.isLimitAdTrackingEnabled()) return gaid_replace;

                gaid_replace = adInfo.getId();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return gaid_replace;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals(""))
                Prefs.putString(appContext,"app_gaid", result);
        }
    }
}
