/*
 * Holds app-wide constants: boolean flags that are aliases of true or false, and server addresses
 * computed once, when the class loads, from the "app_dev" build type stored in Prefs. Static
 * fields initialize in textual order, so APP_DEV must stay above SERVER_URL, APP_SCRIPT and
 * PUSH_CLICK_URL, whose initializers read it. Because the values are static final, later changes
 * to the stored preferences take effect only in a new process.
 */
package kr.co.mimetor.jenybiny;

import android.util.Log;

public class Define {
    public static final Boolean NO = Boolean.FALSE;
    public static final Boolean YES = Boolean.TRUE;
    public static final Boolean OFF = NO;
    public static final Boolean DISABLED = OFF;
    public static final Boolean ON = YES;
    public static final Boolean ENABLED = ON;
    public static final Boolean ACTIVE = ENABLED;
    public static final Boolean ALLOWED = ACTIVE;
    public static final Boolean PERMITTED = ALLOWED;
    public static final Boolean SENSOR_ROTATION = NO;
    public static final Boolean ROOT_CHECK = OFF;
    public static final Boolean RESET_DEVICE_ID = OFF;
    public static final Boolean ADD_SHORTCUT_DEFAULT = OFF;
    public static final String APP_DEV = LoadAppDev();
    public static final String SERVER_URL = resolveUrl("SERVER_URL");
    public static final String APP_SCRIPT = resolveUrl("APP_SCRIPT");
    public static final String PUSH_CLICK_URL = resolvePushServerUrl() + "/pushclick";
    private static String TAG = "*>Define";

    private static String LoadAppDev() {
        String appDev = Prefs.getString(ByappsApplication.getAppContext(), "app_dev", "RELEASE");
        Log.d(TAG, "getAPPDev: " + appDev);
        return appDev;
    }

    /**
     * "ALPHA" and "DEV" each pick their own server and script, and any other value, such as the
     * default "RELEASE", keeps the production pair. For example, "DEV" yields the dev base and
     * /API6.1/app_script.DEV.php. A name other than the two handled returns "".
     */
    private static String resolveUrl(String name) {
        String SERVER_URL;
        String APP_SCRIPT;
        if (APP_DEV.equals("ALPHA")) {
            SERVER_URL = "https://api-alpha.appmaker.example";
            APP_SCRIPT = "/API6.1/app_script.ALPHA.php";
        } else {
            SERVER_URL = "https://api.appmaker.example";
            APP_SCRIPT = "/API6.1/app_script.php";
        }

        if (APP_DEV.equals("DEV")) {
            SERVER_URL = "https://api-dev.appmaker.example";
            APP_SCRIPT = "/API6.1/app_script.DEV.php";
        }

        // A server base stored under "server_url" replaces the build type's default.
        SERVER_URL = Prefs.getString(ByappsApplication.getAppContext(), "server_url", SERVER_URL);

        Log.d(TAG, "SERVER_URL: " + SERVER_URL);
        Log.d(TAG, "APP_SCRIPT: " + APP_SCRIPT);
        if (name.equals("SERVER_URL")) {
            return SERVER_URL;
        } else {
            return name.equals("APP_SCRIPT") ? APP_SCRIPT : "";
        }
    }

    /**
     * Only "DEV" gets a separate push server; "ALPHA" uses the production one.
     */
    private static String resolvePushServerUrl() {
        return APP_DEV.equals("DEV") ? "https://pushserver-dev.appmaker.example" : "https://pushserver.appmaker.example";
    }
}
