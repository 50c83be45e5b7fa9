package kr.co.mimetor.jenybiny;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The products the shopper viewed (newest first, kept under "retarget_products") and the alarms
 * that bring NotiReceiver a "retarget_check" for the retargeting reminders.
 */
public class ProductCart {
    private static final String TAG = "*>ProductCart";
    private static final int MAX_PRODUCTS = 20;
    private final Context context;
    private JSONArray products = new JSONArray();

    public ProductCart(Context context) {
        this.context = context.getApplicationContext();
        refresh();
    }

    public void refresh() {
        try {
            products = new JSONArray(Prefs.getString(context, "retarget_products", "[]"));
        } catch (JSONException e) {
            products = new JSONArray();
        }
    }

    /**
     * A product seen again moves to the front.
     */
    public void addProduct(String code, String thum, String title, String link) {
        refresh();
        try {
            JSONArray list = new JSONArray();
            list.put(new JSONObject().put("code", code).put("thum", thum).put("title", title).put("link", link));
            for (int i = 0; i < products.length() && list.length() < MAX_PRODUCTS; i++) {
                if (!products.getJSONObject(i).getString("code").equals(code)) list.put(products.getJSONObject(i));
            }
            products = list;
            Prefs.putString(context, "retarget_products", products.toString());
        } catch (JSONException e) {
            Log.d(TAG, "addProduct:" + e.getMessage());
        }
    }

    /**
     * {"result": whether a product was viewed, "data": the product for this step}. The steps walk
     * through the viewed products from the newest, and start again after the oldest.
     */
    public JSONObject getRetargetData(int step) {
        JSONObject target = new JSONObject();
        try {
            target.put("result", products.length() > 0);
            if (products.length() > 0) target.put("data", products.getJSONObject(step % products.length()));
        } catch (JSONException e) {
            Log.d(TAG, "getRetargetData:" + e.getMessage());
        }
        return target;
    }

    private PendingIntent getCheckIntent() {
        Intent intent = new Intent(context, NotiReceiver.class);
        intent.putExtra("msg_type", "retarget_check");
        return PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void scheduleRetarget(int step, int seconds) {
        Log.d(TAG, "scheduleRetarget:" + step + " in " + seconds + "s");
        Prefs.putInt(context, "retarget_no", step);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis() + seconds * 1000L;
        if (AppUtils.canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, getCheckIntent());
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, getCheckIntent());
        }
    }

    /**
     * With retargeting on ("Y") the checks start again from the first step, hours from now;
     * otherwise a waiting check is cancelled.
     */
    public void setRetarget(String flag, int hours) {
        if (flag.equals("Y")) {
            scheduleRetarget(0, hours * 3600);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getCheckIntent());
        }
    }
}
