package kr.co.mimetor.jenybiny;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Builds the objects that AppUtils shares between screens, receivers and the messaging service,
 * and creates the notification channels before anything posts to them.
 */
public class ByappsApplication extends Application {
    private static Context appContext;
    /**
     * TRUE from the process start until MainActivity has applied the first configuration.
     */
    public static Boolean isRunning = Boolean.TRUE;
    public static boolean isDebugMode = false;
    public int displayRotation = 0;
    public String popupTag = "";

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        isRunning = Boolean.TRUE;

        AppUtils.activityList = new ActivityList();
        AppUtils.userInfo = new AppUtils.UserSession();
        AppUtils.userInfo.init(this);
        AppUtils.pushManager = new PushManager(this);
        AppUtils.pushManager.createChannels(this, true, true, true);
        AppUtils.productCart = new ProductCart(this);
    }

    public String getForegroundState() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        Log.d("*>ByappsApplication", "importance:" + info.importance);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? "foreground" : "background";
    }
}
