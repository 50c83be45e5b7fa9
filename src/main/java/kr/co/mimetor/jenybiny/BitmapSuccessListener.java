/*
 * Volley success callback for a retarget thumbnail download that hands the decoded bitmap to the
 * receiver, so the notification is posted with the picture attached.
 */
package kr.co.mimetor.jenybiny;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

//비트맵 이미지요청후 처리
class BitmapSuccessListener implements Response.Listener<Bitmap> {
    final ResultListener resultListener;
    final JSONObject data;
    final JSONObject result;

    BitmapSuccessListener(ResultListener resultListener, JSONObject data, JSONObject result) {
        this.resultListener = resultListener;
        this.data = data;
        this.result = result;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        Log.d(resultListener.receiver.tag, "a-1");
        // Context and intent come from the ResultListener that issued the image request.
        resultListener.receiver.showNotification(resultListener.context,resultListener.intent,data,result, bitmap);
    }
}
