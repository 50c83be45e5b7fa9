/*
 * Turns push alarm broadcasts into notifications, choosing a path by the msg_type extra. A
 * retarget_check message looks up the saved retarget entry and asks the server whether to send it.
 * The answer goes to ResultListener, which calls back into showNotification, directly or through
 * the bitmap listeners. Reminder and popbanner messages, and all other types, are posted here,
 * first downloading image_url with Volley when it is set; the other types also report the send
 * count to the server. Every path requires the message-agree flag from the push manager.
 */
package kr.co.mimetor.jenybiny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotiReceiver extends BroadcastReceiver {
	/**
	 * Log tag, also read by ResultListener and the bitmap listeners so their lines group with this
	 * receiver's.
	 */
	String tag = "*>NotiReceiver";

	/**
	 * Fills the intent with the retarget payload and posts the notification. bitmap may be null, and
	 * the notification is then posted without an image. ResultListener and both bitmap listeners
	 * call this.
	 */
	final void showNotification(final Context context, final Intent intent, final JSONObject curTarget, final JSONObject result, final Bitmap bitmap) {
		try {
			// The template's #USER# placeholder becomes the user's NM value, or a fixed default
			// word when NM is empty, and #PRODUCT# becomes the target title; e.g. "#PRODUCT# is
			// waiting" with title "Bag" gives "Bag is waiting".
			String msg = result.getString("retarget_msg")
					.replace("#USER#",AppUtils.userInfo.getValue("NM").equals("")?"고객":AppUtils.userInfo.getValue("NM"))
					.replace("#PRODUCT#",curTarget.getString("title"));
			Log.d(tag,"msg:"+msg);
			// An empty title falls back to the app name, so the notification still gets a heading.
			intent.putExtra("title", (!TextUtils.isEmpty(curTarget.getString("title"))) ? curTarget.getString("title") : context.getString(R.string.app_name));
			intent.putExtra("notice_title", "" );
			intent.putExtra("msg",msg );
			// The extras are written onto the incoming broadcast intent, so setting msg_type to
			// retarget and blanking the display fields this payload lacks keeps values from the
			// broadcast from carrying over.
			intent.putExtra("msg_type","retarget" );
			intent.putExtra("popup","" );
			intent.putExtra("image_url",curTarget.optString("thum") );
			intent.putExtra("short_cut",curTarget.getString("link") );
			intent.putExtra("text_color","" );
			intent.putExtra("set_time_count",0 );
			// push_idx from the server response becomes msg_idx; an empty push_idx gives an empty
			// msg_idx.
			if(!TextUtils.isEmpty(result.getString("push_idx"))) {
				intent.putExtra("msg_idx", result.getString("push_idx"));
			} else {
				intent.putExtra("msg_idx", "");
			}
		} catch (JSONException e) {
			Log.d(tag,"efefe:"+e.getMessage());
		}
		AppUtils.notifyPush(context, null, intent, bitmap);
	}

	//리타겟 전송 처리 - 전송수와 메시지번호 전달
	private void reportRetargetSend(final Context context, final int set_time_count) {
		// Posts the send count to push_checker.php as form fields through the shared Volley queue;
		// the response is only logged.
		String app_uid = Prefs.getString(context, "app_uid", "");
		String app_lang = AppUtils.getLanguageCode(context);
		StringRequest postRequest = new StringRequest(Request.Method.POST, Define.SERVER_URL + "/API6.1/push_checker.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(tag, response);
					}
				}
				, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}
		) {
			//추가 파라메터 전달
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				//입력 파라미터 정리 - op 해당하는 액션필드명 넣어주기
				params.put("app_op", "retarget_push");
				params.put("app_id", "YOUR_APP_ID");
				params.put("app_uid", app_uid);
				params.put("app_os", "android");
				params.put("app_ver", AppUtils.getAppVersion(context));
				params.put("app_lang", app_lang);
				// set_time_count comes from the broadcast extra and is 0 when that extra was
				// absent.
				params.put("send_no", "" + set_time_count);
				params.put("byapps_core_ver", "6.1.2");
				return params;
			}
		};
		// Access the RequestQueue through your singleton class.
		VolleyHelper.getInstance(context).getRequestQueueInstance().add(postRequest);
	}


	//리타겟 확인 처리
	private void handleRetargetCheck(final Context context,final Intent intent) {
		String app_uid = Prefs.getString(context, "app_uid", "");
		String device_id = Prefs.getString(context, "device_id", "");
		String gaid = Prefs.getString(context, "app_gaid", "");
		String mem_id = Prefs.getString(context, "byappsID", "");
		String mem_type = Prefs.getString(context, "mem_type", "1");
		String app_lang = AppUtils.getLanguageCode(context);
		// retarget_no picks which saved retarget entry to check and is sent as send_no; after a
		// positive answer ResultListener schedules retarget_no+1.
		final int retarget_no = Prefs.getInt(context, "retarget_no", 0) ;
		final ProductCart productCart = new ProductCart(context);
		JSONObject curTarget = productCart.getRetargetData(retarget_no);
		Log.d(tag,"retargetData:"+curTarget.toString());
		Log.d(tag,"retarget_no:"+String.valueOf(retarget_no));
		try {
			// No request is made unless the stored entry's result flag is true; the entry's
			// data.code is then sent as send_code.
			if (curTarget.getBoolean("result")) {
				final String send_code = curTarget.getJSONObject("data").getString("code");
				// The server's answer goes to ResultListener, which decides whether to post a
				// notification and when to schedule the next retarget.
				StringRequest postRequest = new StringRequest(Request.Method.POST, Define.SERVER_URL + "/API6.1/app_retarget_check_new.php",
						new ResultListener(this, curTarget, context,intent,productCart,retarget_no)
						, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}
				) {
					//추가 파라메터 전달
					@Override
					public Map<String, String> getHeaders() {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/x-www-form-urlencoded");
						return headers;
					}

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						//입력 파라미터 정리 - op 해당하는 액션필드명 넣어주기
						params.put("op", "fetch");
						params.put("app_id", "YOUR_APP_ID");
						params.put("app_uid", app_uid);
						params.put("app_gaid", gaid);
						params.put("device_id", device_id);
						params.put("app_os", "android");
						params.put("app_ver", AppUtils.getAppVersion(context));
						params.put("app_lang", app_lang);
						params.put("mem_id", mem_id);
						params.put("mem_type", mem_type);
						params.put("send_no", "" + retarget_no);
						params.put("send_code", "" + send_code);
						params.put("byapps_core_ver", "6.1.2");
						return params;
					}
				};
				// Access the RequestQueue through your singleton class.
				VolleyHelper.getInstance(context).getRequestQueueInstance().add(postRequest);
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Bundle extras = intent.getExtras();
		String message_type = extras.getString("msg_type");
		Log.d(tag, "onReceive:" + extras.getString("msg_type"));
		// Both flags are compared to 1; any other value counts as not agreed.
		boolean onMsg = (AppUtils.pushManager.getMessageAgree()==1);
		boolean onRetarget = (AppUtils.pushManager.getNotiAgree("retarget")==1);
		// A retarget_check with the message flag off falls through to the last branch and is
		// dropped there, because that branch also needs the message flag.
		if (message_type.equals("retarget_check") && onMsg) {
			handleRetargetCheck(context,intent);
		} else if (message_type.contains("_reminder") ||message_type.contains("popbanner")) {
			// ps_reminder is a local switch that counts as on when it was never stored.
			Boolean enable = Prefs.getBoolean(context, "ps_reminder", true);
			if(onMsg && enable) {
				String image_url = extras.getString("image_url");
				// With an image URL the notification waits for the download: success attaches the
				// bitmap and failure posts without one, so either way a notification is posted.
				if (image_url != null && !image_url.equals("")) {
					Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap) {
							Log.d(tag, "1");
							AppUtils.notifyPush(context, null, intent, bitmap);
						}
					};
					Response.ErrorListener errorListener = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(tag, "2");
							AppUtils.notifyPush(context, null, intent, null);
						}
					};

					// Max width and height of 0 tell Volley to decode without scaling down;
					// ARGB_8888 keeps full colour and alpha.
					ImageRequest request = new ImageRequest(image_url,
							listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,
							errorListener);
					VolleyHelper.getInstance(context).getRequestQueueInstance().add(request);
				} else {
					Log.d(tag, "3");
					AppUtils.notifyPush(context, null, intent, null);
				}
			}
		} else {
			// All remaining types need both the message flag and the retarget flag.
			if( onMsg && onRetarget) {
				// The send count is reported before the notification is built, so the report goes
				// out even if the image download fails later.
				int set_time_count = intent.getIntExtra("set_time_count", 0);
				String image_url = extras.getString("image_url");
				//전송양 체크
				reportRetargetSend(context,set_time_count);

				// Same download-then-notify flow as the reminder branch; the log markers 4, 5 and
				// 6 tell these paths apart from 1, 2 and 3.
				if (image_url != null && !image_url.equals("")) {
					Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap) {
							Log.d(tag, "4");
							AppUtils.notifyPush(context, null, intent, bitmap);
						}
					};
					Response.ErrorListener errorListener = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(tag, "5");
							AppUtils.notifyPush(context, null, intent, null);
						}
					};

					ImageRequest request = new ImageRequest(image_url,
							listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888,
							errorListener);
					// Access the RequestQueue through your singleton class.
					VolleyHelper.getInstance(context).getRequestQueueInstance().add(request);
				} else {
					Log.d(tag, "6");
					AppUtils.notifyPush(context, null, intent, null);
				}
			}
		}
	}

}
