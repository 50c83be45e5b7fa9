/*
 * Handles the server's answer to a retarget check. A result of 1 posts the notification,
 * downloading the target's thumbnail first when it has one, and then may schedule the next
 * retarget entry. A result of 2 only schedules the next entry after a fixed delay, and any other
 * result just logs the server message. The receiver, target data and intent are kept so the bitmap
 * listeners can post after the download.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONException;
import org.json.JSONObject;

//리타겟 확인 응답 처리
class ResultListener implements Response.Listener<String> {
    final NotiReceiver receiver;
    final JSONObject curTarget;
    final Context context;
    /**
     * The broadcast intent that started the check; showNotification writes the retarget extras
     * onto it before posting.
     */
    final Intent intent;
    final ProductCart productCart;
    final int retarget_no;

    ResultListener(NotiReceiver receiver,JSONObject curTarget,final Context context,final Intent intent,ProductCart productCart,int retarget_no){
        this.receiver = receiver;
        this.curTarget = curTarget;
        this.context = context;
        this.intent = intent;
        this.productCart = productCart;
        this.retarget_no = retarget_no;
    }
    @Override
    public void onResponse(String response) {
        Log.d(receiver.tag,"response:"+response);
        try {
            JSONObject result = new JSONObject(response);
            Log.d(receiver.tag,"result:"+result.getInt("result"));
            if(result.getInt("result")==1) {
                Log.d(receiver.tag,curTarget.toString());
                final JSONObject data = curTarget.getJSONObject("data");
                // An empty or missing "thum" (a product the page reported without one) skips the
                // download.
                if(!data.optString("thum").equals("")) {
                    Response.Listener<Bitmap> listener = new BitmapSuccessListener(this,data,result);

                    Response.ErrorListener errorListener = new BitmapErrorListener(this,data,result);

                    ImageRequest request = new ImageRequest(data.getString("thum"),
                            listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,
                            errorListener);
                    // Access the RequestQueue through your singleton class.
                    VolleyHelper.getInstance(context).getRequestQueueInstance().add(request);
                } else {
                    receiver.showNotification( context, intent, data, result, null );
                }
                if(result.getInt("next_retarget_time")>0) {
                    // retarget_no+1 moves to the next saved entry; the delay is next_retarget_time
                    // times 3600, e.g. 2 gives 7200. A value of 0 or less schedules nothing
                    // further.
                    productCart.scheduleRetarget( retarget_no+1, result.getInt("next_retarget_time")*3600 );
                }
            } else if(result.getInt("result")==2) {
                if(result.getInt("next_retarget_time")>0) {
                    // No notification for result 2, but when next_retarget_time is positive the
                    // next entry is still scheduled with a fixed delay of 10.
                    productCart.scheduleRetarget( retarget_no+1, 10 );
                }
            } else {
                Log.d(receiver.tag,result.getString("message"));
            }
        } catch (JSONException e) {
            Log.d(receiver.tag,"jsonexception:"+e.getMessage());
        }
    }

}
