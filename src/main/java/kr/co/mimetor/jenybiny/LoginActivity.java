/*
 * Shows a dimmed login popup that makes sure both ID and password are filled in, sends them
 * through AppUtils.UserSession.login and closes itself when the JSON reply's result is "Y". Up to
 * two optional custom buttons take their titles and URLs from Prefs and hand the URL to the screen
 * that opened the popup, chosen by the fromPopview and fromSettings intent extras. The send button
 * is tinted from the stored navigation colour. A login runs attemptLogin, then validateInput, then
 * sendLoginInfo. The progress dialog shown before the request is dismissed on failure, in onPause
 * or by closePopup, which is also the exit for the back, close and custom buttons.
 */
package kr.co.mimetor.jenybiny;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoginActivity extends AppCompatActivity {
    /**
     * Static handle to the running popup, set in onCreate. validateInput and the login callback
     * use it as the Context for their messages.
     */
    public static Context context;
    private Dialog progressDialog;
    private MessageDialog messageDialog;

    private EditText idInput;
    private EditText pwdInput;

    /**
     * Set from intent extras in onCreate, these decide where custom-button URLs are sent, and
     * fromPopview is checked first.
     */
    private boolean fromSettings = false;
    private boolean fromPopview = false;
    @Override
    protected void onPause() {
        super.onPause();
        // The spinner is hidden whenever the popup is paused, so it does not stay up while the
        // popup is out of the foreground.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    private String logTag = "*>"+LoginActivity.class.getSimpleName() ;

    @Override
    public void onBackPressed() {
        // Back goes through closePopup rather than the default finish, so the spinner is dismissed
        // and the fade-out transition is used.
        closePopup();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced unless Define.SENSOR_ROTATION allows rotation.
        if(Define.SENSOR_ROTATION == false){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        context = this;

        AppUtils.applyStoredLocale(this);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // The height is the frame's bottom edge, not its height, so it also covers any area above
        // the frame's top. For example, a frame from y=60 to 1920 gives h=1920, while w is right
        // minus left.
        int h = displayRectangle.bottom;
        int w = displayRectangle.width();

        getWindow().setLayout(w, h);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT );

        // Assigning flags replaces the flag value given to the constructor, so these params carry
        // only FLAG_DIM_BEHIND. With dimAmount 0.5, whatever lies behind the popup is dimmed to
        // half.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The layout resizes when the keyboard opens, and the keyboard stays hidden when the popup
        // first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.loginpage);

        // The spinner dialog is built once here and reused for every login attempt.
        progressDialog = new Dialog(this, R.style.NewDialog);
        View progressbar = LayoutInflater.from(this).inflate(R.layout.progress_circle,null);
        progressDialog.setContentView(progressbar);

        Intent intent = getIntent();
        fromSettings = intent.getBooleanExtra("fromSettings", false);
        fromPopview = intent.getBooleanExtra("fromPopview", false);

        String default_tab_navi_color = Prefs.getString(context, "navi_set", "");

        String navi_color = default_tab_navi_color;
        // With no navi_set value, the colour is the text before the first '|' of tabstyle. The
        // default "#ffffff|default_1" yields "#ffffff".
        if (default_tab_navi_color.equals("")) navi_color = Prefs.getString(context, "tabstyle", "#ffffff|default_1").split(Pattern.quote("|"))[0];

        idInput = findViewById(R.id.user_id);
        pwdInput = findViewById(R.id.user_pwd);

        ImageButton closeBtn = findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopup();
            }
        });

        Button sendBtn = findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        String title1 = Prefs.getString(context, "lc_title1", "");
        final String url1 = Prefs.getString(context, "lc_url1", "");
        String title2 = Prefs.getString(context, "lc_title2", "");
        final String url2 = Prefs.getString(context, "lc_url2", "");

        // The first custom button appears only when lc_title1 is set. Its URL is captured as final
        // so the listener can read it.
        if(!title1.equals("")) {
            Button cBtn = findViewById(R.id.customBtn);
            cBtn.setVisibility(View.VISIBLE);
            cBtn.setText(title1);
            cBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!url1.equals("")) {
                        // A popup opened from WebviewActivity loads the URL there, one opened from
                        // SettingsActivity stores it as pendingUrl, and otherwise MainActivity
                        // handles it as a scheme. An empty URL skips the routing and only closes
                        // the popup.
                        if (fromPopview) {
                            ((WebviewActivity) WebviewActivity.appContext).loadUrl(url1);
                        } else {
                            if (fromSettings == true) {
                                ((SettingsActivity) SettingsActivity.appContext).pendingUrl = url1;
                            } else {
                                ((MainActivity) MainActivity.appContext).handleScheme(url1);
                            }
                        }
                    }
                    closePopup();
                }
            });
            // the second custom button is only shown together with the first one
            if(!title2.equals("")) {
                // The split view between the two custom buttons is shown only together with the
                // second one.
                View w_view = findViewById(R.id.bt_split);
                w_view.setVisibility(View.VISIBLE);
                Button cBtn2 = findViewById(R.id.customBtn2);
                cBtn2.setVisibility(View.VISIBLE);
                cBtn2.setText(title2);
                cBtn2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!url2.equals("")) {
                            if (fromPopview) {
                                ((WebviewActivity) WebviewActivity.appContext).loadUrl(url2);
                            } else {
                                if (fromSettings == true) {
                                    ((SettingsActivity) SettingsActivity.appContext).pendingUrl = url2;
                                } else {
                                    ((MainActivity) MainActivity.appContext).handleScheme(url2);
                                }
                            }
                        }
                        closePopup();
                    }
                });
            }
        }

        ImageView icon = findViewById(R.id.icon);

        // RoundRectShape draws a frame: corner radius 5 outside, a 30-pixel inset on every side,
        // and radius 5 on the inner hole. The icon's middle stays uncovered and only the rounded
        // border is painted in bg_white.
        float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        RectF outerRect = new RectF(30, 30, 30, 30);

        // create a drawable
        ShapeDrawable shadowDrawable = new ShapeDrawable(new RoundRectShape(outerR, outerRect,
                new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }));

        shadowDrawable.getPaint().setColor(getResources().getColor(R.color.bg_white));
        shadowDrawable.getPaint().setAntiAlias(true);

        icon.setBackground(shadowDrawable);

        // The colour name "default" is mapped to white before any parsing.
        if(navi_color.equals("default")) navi_color = "#ffffff";

        // Light colours get the default button text colour. The white branch below sets the text
        // colour again.
        if(!AppUtils.isDarkColor(navi_color)) {
            sendBtn.setTextColor(AppUtils.getColorCompat(context, R.color.button_text_color_default));
        }

        if(!navi_color.equals("#ffffff")) {
            try {
                // Color.parseColor throws on an unparsable string. The exception is swallowed
                // here, so the button keeps its untinted background.
                sendBtn.getBackground().setColorFilter(Color.parseColor(navi_color), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        } else {
            // For white, the button gets button_text_color_white text on a bg_dark tint instead of
            // a white one.
            sendBtn.setTextColor(AppUtils.getColorCompat(context, R.color.button_text_color_white));
            try {
                sendBtn.getBackground().setColorFilter(AppUtils.getColorCompat(context, R.color.bg_dark), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }

        pwdInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter starts a login, so one press sends once. Returning true
                // consumes it, and other keys pass through to the field.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    LoginActivity.this.attemptLogin();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * The ID is checked before the password, and only the first empty field is reported.
     * ToastHelper hands the text back through its callback, which shows it in a MessageDialog.
     * Input made only of spaces counts as filled.
     */
    private boolean validateInput() {

        if(idInput.getText().toString().equals("")){
            ToastHelper.show(context, getString(R.string.toast_msg_id), new ToastHelper.Callback() {
                @Override
                public void onMessage(final Context context, String result) {
                    showMessage(context, result);
                }
            });

            return false;
        } else if(pwdInput.getText().toString().equals("")){
            ToastHelper.show(context, getString(R.string.toast_msg_pw), new ToastHelper.Callback() {
                @Override
                public void onMessage(final Context context, String result) {
                    showMessage(context, result);
                }
            });

            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs only after validation passes. The keyboard is hidden for both fields before the spinner
     * is shown and the request is sent, and the spinner stays up until the reply or closePopup
     * dismisses it.
     */
    private void attemptLogin() {
        if(validateInput()) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(pwdInput.getWindowToken(), 0);

            progressDialog.show();
            sendLoginInfo();
        }
    }

    /**
     * The response must be JSON with a "result" field. "Y" finishes SettingsActivity, if one was
     * opened, and then this popup. Any other value, or an answer that is not such JSON, shows an
     * error and dismisses the progress dialog.
     */
    private void sendLoginInfo() {
        Log.d(logTag, "login send_info");

        AppUtils.UserSession.login(idInput.getText().toString(),
                pwdInput.getText().toString(), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String response) {
                        Log.d(logTag, "send_info:" + response);

                        try {
                            // Unparsable text or a missing "result" key throws JSONException,
                            // which is handled below like a rejected login.
                            JSONObject jsonResponse = new JSONObject(response);
                            String result = jsonResponse.getString("result");

                            if (result.equals("Y")) {
                                // SettingsActivity is finished too when one is registered, so a
                                // successful login started from settings returns past it.
                                // closePopup then dismisses the spinner.
                                if (SettingsActivity.appContext != null) ((SettingsActivity) SettingsActivity.appContext).finish();
                                closePopup();
                            } else {
                                showMessage(context, getString(R.string.toast_msg_login_error));
                                // On failure the popup stays open with its fields intact, so the
                                // user can try again.
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(context, getString(R.string.toast_msg_login_error));
                            progressDialog.dismiss();
                        }
                    }
                });

    }

    /**
     * 메시지 다이얼로그 생성 및 보여주기
     * @param message 출력할 메시지
     */
    public void showMessage(Context mContext, String message) {

        // Each call builds a new dialog and stores it in messageDialog, which the OK button's
        // listener dismisses.
        messageDialog = new MessageDialog(
                mContext,
                mContext.getString(R.string.app_name),
                message,
                "",
                Gravity.CENTER,
                mContext.getString(android.R.string.yes),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });

        messageDialog.show();
    }

    private void closePopup() {
        Log.d(logTag, "close_pop-s");
        // The spinner is dismissed before finish() so it does not outlive this activity's window.
        // The transition set here replaces the default closing animation with fade_out.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
        finish();
        Log.d(logTag, "close_pop-2");
    }
}
