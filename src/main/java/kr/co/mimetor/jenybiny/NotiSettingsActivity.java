/*
 * Shows the push notification settings screen as a list: a section row and the general message
 * switch first, then rows built from the server's per-category push state. A switch change goes
 * through setPushEnabled, which either saves the choice in the push manager and reports it to the
 * server, or, when that category's system notifications are off, opens system settings through
 * resultLauncher. The launcher callback reads selectedPosition, stored before the launch, to
 * re-check that row on return. The static appContext is set in onCreate before the list and
 * request use it.
 */
package kr.co.mimetor.jenybiny;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotiSettingsActivity extends androidx.appcompat.app.AppCompatActivity {
	private ListView listView;
	/**
	 * Set to this activity in onCreate and read by loadPushSettings for preferences, the adapter
	 * and the state request.
	 */
	public static Context appContext;
	private MenuAdapter adapter;
	private MessageDialog dialog;
	/**
	 * Message-agree value read once in onCreate; 1 means agreed and fills the message row's on
	 * value.
	 */
	private int pushAgree;
	/**
	 * Registered at the end of onCreate; setPushEnabled passes it to openNotificationSettings when
	 * system notifications are off.
	 */
	public ActivityResultLauncher<Intent> resultLauncher;
	/**
	 * Row whose change opened system settings, read back in the launcher callback; stays -1 until
	 * a row other than etiquette is changed.
	 */
	private int selectedPosition = -1;

	/**
	 * Finishes with the custom exit animation; the back key and the close button both use it.
	 */
	public void closeScreen(){
		finish();
		overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
	}

	/**
	 * Applies a switch change for the row at position. The etiquette type is saved without
	 * checking system settings. The message switch (type message or empty) and other categories
	 * are saved only when isNotiEnabled allows them; otherwise system settings open and nothing
	 * else changes until the launcher callback. After a save the row's on value becomes "1" or "0"
	 * and the choice is sent to the server.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public void setPushEnabled(int position, String atype, Boolean isEnable) {
		Log.d("*>NotiSettingsActivity","set_push: po: "+position+"\tatype: "+atype+ "\tisEnable: "+isEnable);
		HashMap<String, String> item;
		String _on;

		if(atype.equals("etiquette")) {
			AppUtils.pushManager.setNotiAgree(atype, isEnable);
			_on = isEnable ? "1" : "0";

		} else {
			// 새로 동의 설정할때는...
			selectedPosition = position;
			// selectedPosition is set before this check so the launcher callback can find the row
			// if system settings are opened.
			if(AppUtils.pushManager.isNotiEnabled(atype)) {
				if(atype.equals("")||atype.equals("message")) {
					AppUtils.pushManager.setMessageAgree( isEnable );
				} else {
					AppUtils.pushManager.setNotiAgree(atype, isEnable);
				}
				_on = isEnable ? "1" : "0";
			} else {
				// Returning here leaves the row and the server untouched; the launcher callback
				// completes the change when the user comes back.
				AppUtils.pushManager.openNotificationSettings(atype, resultLauncher);
				return;
			}
		}
		// The row map is changed in place and passed back to the adapter with its position.
		item = adapter.getItem(position);
		item.put("on", _on);
		adapter.updateItem(item, position);
		AppUtils.pushManager.sendPushAgreeFromSettings(atype, _on, this);

	}


	/**
	 * One-button dialog titled with the app name whose button only dismisses it; the dialog is
	 * kept in a field so the click handler can reach it.
	 */
	public void showInfoDialog(final Context ctx, String text) {
		dialog = new MessageDialog(ctx, ctx.getString(R.string.app_name), text, "", Gravity.CENTER,
				ctx.getString(android.R.string.yes), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("*>NotiSettingsActivity","onCreate");
		// set_lang is stored as language_country, e.g. "ko_KR" gives Locale("ko", "KR"); the
		// default locale and resources change before any view is inflated, so strings load in that
		// language.
		String lang = Prefs.getString(this, "set_lang", "");
		if(!lang.equals("")){
			String[] locale = lang.split("_");
			Locale locale_new = new Locale(locale[0], locale[1]);
			Locale.setDefault(locale_new);
			Configuration config = new Configuration();
			config.setLocale(locale_new);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		// status_set holds colours separated by "|", the status bar colour first; when empty it
		// falls back to black.
		String status_set = Prefs.getString(this, "status_set", "");
		if(status_set.equals("")) {
			status_set = "#000000";
		}
		String[] arrStatus = status_set.split(Pattern.quote("|"));

		if(!Define.SENSOR_ROTATION) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// A window feature must be requested before setContentView, and setFeatureInt can only set
		// the custom title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.parseColor(arrStatus[0]));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// A light status bar colour switches the system icons to dark so they stay
				// visible.
				if(!AppUtils.isDarkColor(arrStatus[0])) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				}
			}
		}
		setContentView(R.layout.activity_notisettings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		appContext = this;

		RelativeLayout topBar = findViewById(R.id.topBar);
		TextView topBartitle = findViewById(R.id.topBartitle);
		topBartitle.setText(getString(R.string.settings_menu_push_detail));

		listView = findViewById(R.id.listview);
		adapter = new MenuAdapter(appContext);
		pushAgree = AppUtils.pushManager.getMessageAgree();

		// The top bar colour comes from navi_set, otherwise from the first part of tabstyle, which
		// defaults to white.
		String color_top = Prefs.getString(appContext, "navi_set", "");
		if(color_top.equals("")) {
			String tabsetStyle = Prefs.getString(appContext, "tabstyle", "#ffffff|default_1");
			color_top = tabsetStyle.split(Pattern.quote("|"))[0];
		}
		ImageButton closeBtn = findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeScreen();
			}
		});
		if (!AppUtils.isDarkColor(color_top)) {
			//Light top bar color
			topBartitle.setTextColor(AppUtils.getColorCompat(appContext, R.color.text_default));
			closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
		}
		if(color_top.equals("default")){
			color_top = "#ffffff";
		}
		// Plain white, including "default" mapped above, gets a bordered background drawable
		// instead of a flat colour.
		if(color_top.equals("#ffffff")){
			topBar.setBackgroundResource(R.drawable.line_bg_bottom);
		}else{
			topBar.setBackgroundColor(Color.parseColor(color_top));
		}

		// registerForActivityResult must run before the activity is started, which calling it from
		// onCreate satisfies.
		loadPushSettings();

		registerResultLauncher();

	}
	/**
	 * Adds the section row and the message row at once, then asks push_state.php for the
	 * per-category settings; a non-empty answer goes to applyPushState, which appends more rows.
	 */
	private void loadPushSettings(){
		HashMap<String, String> map;
		map = new HashMap<String, String>();
		map.put("type", "section");
		map.put("list", "");
		adapter.addItem(map);
		map = new HashMap<String, String>();
		map.put("type", "message");
		map.put("list", getString(R.string.settings_menu_push));
		map.put("desc", getString(R.string.push_agree_txt));
		map.put("on", pushAgree==1?"1":"0");
		adapter.addItem(map);
		listView.setAdapter(adapter);


		Map<String,String> params = new HashMap<String,String>();
		params.put("op","state");
		params.put("app_id", "YOUR_APP_ID");
		params.put("app_uid",Prefs.getString(NotiSettingsActivity.appContext, "app_uid",""));
		params.put("device_id",Prefs.getString(NotiSettingsActivity.appContext, "device_id",""));
		params.put("push_agree",(AppUtils.pushManager.getMessageAgree()==1?"1":"0"));
		params.put("mem_id",AppUtils.userInfo.getValue("ID"));
		params.put("app_os","android");
		params.put("app_lang",AppUtils.getLanguageCode(appContext));

		AppUtils.postRequest("*>NotiSettingsActivity",appContext, Define.SERVER_URL + "/API6.1/push_state.php", params, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String data) {
				// An empty answer leaves only the section row and the message row.
				if(!data.equals("")) {
					applyPushState(data);
				}
			}
		});
	}

	/**
	 * On return from system settings the row at selectedPosition is checked again: if its category
	 * is now allowed it is saved as agreed locally and on the server, otherwise the row is set to
	 * off.
	 */
	private void registerResultLauncher() {
		resultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						Log.d("*>NotiSettingsActivity","onActivityResult333");
						HashMap<String, String> item = adapter.getItem(selectedPosition);
						String atype = item.get("type");
						String _on = "0";
						if(AppUtils.pushManager.isNotiEnabled(atype)) {
							_on = "1";
							// An empty type and message both mean the general message switch, as
							// in setPushEnabled.
							if(atype.equals("")||atype.equals("message")) {
								AppUtils.pushManager.setMessageAgree(true);
								AppUtils.pushManager.sendPushAgreeFromSettings("", "1", NotiSettingsActivity.this);
							} else {
								AppUtils.pushManager.setNotiAgree(atype, true);
								AppUtils.pushManager.sendPushAgreeFromSettings(atype, "1", NotiSettingsActivity.this);
							}
						}
						item.put("on", _on);
						adapter.updateItem(item,selectedPosition);
					}
				});
	}

	/**
	 * Stores the raw state JSON in the push manager, then appends a section row and one row per
	 * top-level key. Each key's object must hold title and desc; the on value comes from the saved
	 * agree flag for that key. E.g. {"event":{"title":"Events","desc":"News"}} adds one row of
	 * type event, switched on only when getNotiAgree("event") returns 1.
	 */
	private void applyPushState(String set_push_state) {
		JSONObject jsonObj;
		Log.d("*>NotiSettingsActivity","set_push_state:"+set_push_state);

		AppUtils.pushManager.setNotiSettings(set_push_state);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "section");
		map.put("list", "");
		adapter.addItem(map);

		try {
			jsonObj = new JSONObject(set_push_state);
			Log.d("*>NotiSettingsActivity",jsonObj.toString());
			Iterator<String> keys = jsonObj.keys();
			while( keys.hasNext() ){
				String arrKey = keys.next();
				JSONObject arrValue = jsonObj.getJSONObject(arrKey);
				int state = AppUtils.pushManager.getNotiAgree(arrKey);
				Log.d("*>NotiSettingsActivity", "arrKey:"+arrKey+"/"+state);
				map = new HashMap<String, String>();
				map.put("type", arrKey);
				map.put("list", arrValue.getString("title") );
				map.put("desc", arrValue.getString("desc") );
				map.put("on", state==1?"1":"0" );
				adapter.addItem(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("*>NotiSettingsActivity","onResume");
	}
}
