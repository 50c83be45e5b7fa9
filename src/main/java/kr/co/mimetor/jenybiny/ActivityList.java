/*
 * Keeps activities in a map keyed by a number from AppUtils.getTimeStampId, so finishAll can call
 * finish on every one of them at once.
 */
package kr.co.mimetor.jenybiny;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class ActivityList {
    String TAG = "*>FunActivityList";
    HashMap<Integer,  Activity> activities = new HashMap<Integer,  Activity>();

    /**
     * Returns the key it used; if that key is already in the map, the new activity replaces the
     * old entry.
     */
    public int add(Activity activity) {
        int no = AppUtils.getTimeStampId();
        Log.d(TAG, "no:" + no);
        activities.put(no, activity);
        return no;
    }

    public void finishAll() {
        if(activities.size() > 0) {
            for (int no : activities.keySet()) {
                Activity activity = activities.get(no);
                activity.finish();
            }
        }
    }

}
