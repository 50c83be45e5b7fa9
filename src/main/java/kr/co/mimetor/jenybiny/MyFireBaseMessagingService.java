/*
 * Receives Firebase Cloud Messaging data messages, turns each into a local notification through
 * AppUtils.pushManager, and forwards refreshed device tokens to MainActivity. onMessageReceived
 * drops a message unless the agreement flag is 1 and the data map is non-empty; otherwise
 * sendNotification reads the payload keys. A "naverlive" message, or one with push_back "Y", first
 * posts a receive check to the server's push_checker endpoint. When an image is fetched, the
 * notification is posted from the Volley callback, with the bitmap on success or null on error, so
 * it appears either way.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    String logTag = "*>" + MyFireBaseMessagingService.class.getSimpleName();

    /**
     * Every notification call passes the same payload fields. Only the delay and the bitmap differ
     * between the paths.
     */
    @SuppressWarnings({ "static-access", "unchecked" })
    private void sendNotification(final RemoteMessage remoteMessage, final Context context) {

        Log.d(logTag, "sendNotification:" + remoteMessage.getData().toString());

        final Map<String, String> data = remoteMessage.getData();
        Log.d(logTag, data.toString());

        String msg_type = data.get("msg_type");
        String msg_idx = data.get("msg_idx");
        String image_url = data.get("image_url");
        String push_back = data.get("push_back");
        Log.d(logTag, "push_back: "+push_back);

        // set_time_count defaults to 0 when the key is absent and is passed on as the notification
        // delay; for example, "5" becomes 5.
        int set_time_count = 0;
        if(data.containsKey("set_time_count")) set_time_count = Integer.parseInt(data.get("set_time_count"));

        // naverlive messages always send a receive check and always request the image, without
        // checking whether image_url is set.
        if (msg_type.equals("naverlive")){
            Log.d(logTag, "naverlive");
            String apiUrl = Define.SERVER_URL + "/API6.1/push_checker.php";

            if (!TextUtils.isEmpty(apiUrl)) {
                AppUtils.pushManager.sendPushReceiveCheck(context, "rv", msg_idx, msg_type, apiUrl, true);
            } else {
                Log.d(logTag, "sendPushReceiveCheck: API url null");
            }

            // A final copy is needed because set_time_count is reassigned above, and anonymous
            // listeners may only capture effectively final locals.
            final int delay = set_time_count;

            Response.Listener<Bitmap> onResponseCb = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    AppUtils.pushManager.sendNotification(context, data.get("msg_type"), data.get("title"), data.get("notice_title"),
                            data.get("msg"), data.get("popup"), data.get("image_url"),
                            data.get("short_cut"), data.get("text_color"),
                            data.get("msg_idx"), delay, bitmap, data.get("click_url"));
                }
            };

            // A failed image fetch still posts the notification, with null in place of the bitmap.
            Response.ErrorListener errorCallback = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.pushManager.sendNotification(context, data.get("msg_type"), data.get("title"), data.get("notice_title"),
                            data.get("msg"), data.get("popup"), data.get("image_url"),
                            data.get("short_cut"), data.get("text_color"),
                            data.get("msg_idx"), delay, null, data.get("click_url"));
                }
            };

            AppUtils.requestImage(context, logTag, image_url, onResponseCb, 0,
                    0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorCallback);

        } else {
            // Other message types confirm receipt only when the payload asks for it with push_back
            // "Y". The constant-first equals also copes with a missing key.
            if ("Y".equals(push_back)) {

                String apiUrl = Define.SERVER_URL + "/API6.1/push_checker.php";
                if (!TextUtils.isEmpty(apiUrl)) {
                    AppUtils.pushManager.sendPushReceiveCheck(context, "rv", msg_idx, msg_type, apiUrl, true);
                }
            }


            // Without an image URL, the notification is posted at once with no bitmap.
            if (image_url != null && !image_url.equals("")) {
                final int delay = set_time_count;

                Response.Listener<Bitmap> onResponseCb = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        AppUtils.pushManager.sendNotification(context, data.get("msg_type"), data.get("title"), data.get("notice_title"),
                                data.get("msg"), data.get("popup"), data.get("image_url"),
                                data.get("short_cut"), data.get("text_color"),
                                data.get("msg_idx"), delay, bitmap, data.get("click_url"));
                    }
                };

                Response.ErrorListener errorCallback = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.pushManager.sendNotification(context, data.get("msg_type"), data.get("title"), data.get("notice_title"),
                                data.get("msg"), data.get("popup"), data.get("image_url"),
                                data.get("short_cut"), data.get("text_color"),
                                data.get("msg_idx"), delay, null, data.get("click_url"));
                    }
                };

                AppUtils.requestImage(context, logTag, image_url, onResponseCb, 0,
                        0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorCallback);

            } else {
                AppUtils.pushManager.sendNotification(context, data.get("msg_type"), data.get("title"), data.get("notice_title"),
                        data.get("msg"), data.get("popup"), data.get("image_url"),
                        data.get("short_cut"), data.get("text_color"),
                        data.get("msg_idx"), set_time_count, null, data.get("click_url"));

            }
        }
    }


    /***
     * FCM 설정을 할 때 파이어베이스 사이트에서 보낸 메시지를 받을 수 있게 하는 부분
     *
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(logTag, "onMessageReceived");
        // Messages are handled only when getMessageAgree() returns 1 and the data payload is
        // non-empty; all others are dropped.
        boolean isMessageAgree = AppUtils.pushManager.getMessageAgree() == 1;
        if(remoteMessage.getData().size() > 0 && isMessageAgree) {
            sendNotification(remoteMessage, this);
        }
    }

    /**
     * FCM 사이트에서 토큰값이 바뀌어서 변경이 되었을때 오는 콜백
     *
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(logTag, "onNewToken:" + token);

        // Null or empty tokens are ignored. A token that arrives while MainActivity has no
        // appContext is only logged, not stored or sent.
        if (token != null && !token.equals("")) {
            if(MainActivity.appContext != null) {
                Log.d(logTag, "onNewToken: storeRegistrationId");
                ((MainActivity)MainActivity.appContext).sendDeviceToken(token);
            }
            else{ Log.d(logTag, "onNewToken: mContext is null!"); }
        }
    }


}
