/*
 * Volley error callback for a retarget thumbnail download that still posts the notification, only
 * without a picture.
 */
package kr.co.mimetor.jenybiny;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

class BitmapErrorListener implements Response.ErrorListener {
    final ResultListener resultListener;
    final JSONObject data;
    final JSONObject result;

    BitmapErrorListener(ResultListener resultListener, JSONObject data, JSONObject result) {
        this.resultListener = resultListener;
        this.data = data;
        this.result = result;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Passing null for the bitmap makes showNotification post a text-only notification with
        // the same payload and intent.
        resultListener.receiver.showNotification(resultListener.context, resultListener.intent, data, result, null);
    }
}
