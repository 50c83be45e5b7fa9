package kr.co.mimetor.jenybiny;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A page over the main screen: the feeds, popups and settings links. With "isApi" the page is
 * POSTed the app's parameters. byapps:// links go back to MainActivity.
 */
public class WebviewActivity extends AppCompatActivity {
    /**
     * Holds the most recently created instance, set in onCreate.
     */
    public static Context appContext;
    private String logTag = "*>WebviewActivity";
    private WebView webView;
    /**
     * Only "side" changes the exit animation: closeWebview slides right for "side" and down for
     * any other value, including this default.
     */
    private String ani = "up";
    private boolean fromSettings = false;
    private MessageDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyStoredLocale(this);
        setContentView(R.layout.activity_webview);
        appContext = this;

        Intent intent = getIntent();
        boolean isApi = intent.getBooleanExtra("isApi", false);
        boolean isTopbar = intent.getBooleanExtra("isTopbar", false);
        boolean isBottom = intent.getBooleanExtra("isBottom", false);
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        fromSettings = intent.getBooleanExtra("fromSettings", false);
        // Keeps "up" when the extra is absent.
        if (intent.getStringExtra("ani") != null) ani = intent.getStringExtra("ani");

        // The top bar is shown only when isTopbar is set.
        findViewById(R.id.topBar).setVisibility(isTopbar ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.topBartitle)).setText(title);
        // Without a top bar the bottom bar keeps a close button on screen.
        findViewById(R.id.bottomBar).setVisibility(isBottom || !isTopbar ? View.VISIBLE : View.GONE);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebview();
            }
        };
        findViewById(R.id.closeBtn).setOnClickListener(close);
        findViewById(R.id.closeBottomBtn).setOnClickListener(close);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Every navigation the page starts goes to handleUrl. A true result stops the WebView from
        // loading it itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });

        // With isApi, the body is the getAppParams string encoded with the platform's default
        // charset. Otherwise a plain GET is used.
        if (isApi) webView.postUrl(url, getAppParams().getBytes());
        else webView.loadUrl(url);

        // A dialog shows only for non-empty content. Its button only dismisses it, through the
        // field assigned just before show.
        String dialogContent = intent.getStringExtra("dialogContent");
        if (dialogContent != null && !dialogContent.equals("")) {
            dialog = new MessageDialog(this, getString(R.string.app_name), dialogContent, "", Gravity.CENTER,
                    getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Joins key=value pairs with "&", each value appended as it is returned. A missing app_uid
     * preference therefore gives "app_uid=" with nothing after it.
     */
    private String getAppParams() {
        return "app_id=YOUR_APP_ID"
                + "&app_os=android"
                + "&app_ver=" + AppUtils.getAppVersion(this)
                + "&app_uid=" + Prefs.getString(this, "app_uid", "")
                + "&app_lang=" + AppUtils.getLanguageCode(this)
                + "&device_id=" + Prefs.getString(this, "device_id", "")
                + "&mem_id=" + AppUtils.userInfo.getValue("ID")
                + "&mem_type=" + AppUtils.userInfo.getMemberType();
    }

    /**
     * Opened from the settings, the shop's login page gives way to the app's login popup when
     * the app's own login is on.
     */
    private boolean handleUrl(String url) {
        Log.d(logTag, "url:" + url);
        if (url.startsWith("byapps://")) {
            ((MainActivity) MainActivity.appContext).handleScheme(url);
            closeWebview();
        } else if (url.contains("/member/login") && fromSettings && AppUtils.userInfo.isLoginEnabled()) {
            // This activity stays open under the login popup, and the login page itself is not
            // loaded.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fromPopview", true);
            startActivity(intent);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        } else {
            // Other schemes are handed to the system. With no app to handle one, it is only
            // logged, and true still keeps the WebView from trying it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.d(logTag, "no app for " + url);
            }
        }
        return true;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void closeWebview() {
        finish();
        // Must follow finish so the transition applies to this close: the entering screen scales
        // up while this one slides out.
        overridePendingTransition(R.anim.scale_up, ani.equals("side") ? R.anim.slide_out_right : R.anim.slide_out_down);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, closing only when there is none.
        if (webView.canGoBack()) webView.goBack();
        else closeWebview();
    }
}
