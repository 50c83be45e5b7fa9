package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

/**
 * Short messages. A toast does not show while the app's notifications are off, so the message
 * then goes to the caller's callback, which shows it in a dialog.
 */
public class ToastHelper {
    public interface Callback {
        void onMessage(Context context, String message);
    }

    public static void show(Context context, String message, Callback callback) {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else if (callback != null) {
            callback.onMessage(context, message);
        }
    }

    /**
     * Shown only while the server has switched debug mode on.
     */
    public static void showDebug(Context context, String message, Callback callback) {
        if (ByappsApplication.isDebugMode) show(context, message, callback);
    }
}
