package kr.co.mimetor.jenybiny;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * The shop's web page. byapps:// links go to MainActivity, other schemes to the apps that handle
 * them; the downloaded script is injected into every page, and the page reaches the app through
 * the "byapps" JavaScript interface.
 */
public class ByappsWebView extends WebView {
    /**
     * Request code for the location prompt; onPermissionResult ignores any other code.
     */
    private static final int REQUEST_LOCATION = 1001;
    public String homeUrl = "";
    /**
     * When true, updateBottomMenu hides the bottom menu.
     */
    public boolean scrollLocked = false;
    public boolean bannerDismissed = false;
    /**
     * Set while a window the page opened is showing, and cleared when it closes.
     */
    public boolean popupOpened = false;
    public boolean ignoreKeyboardHeight = false;
    public boolean systemUiChanged = false;
    public boolean scriptLatest = false;
    public TabMenu bottomMenu;
    /**
     * Replaced by "*>" plus the name given to init.
     */
    private String logTag = "*>ByappsWebView";
    private ProgressBar progressBar;
    private boolean showBottomMenu = true;
    private MainFragment fragmentMain;
    /**
     * The page's pending file input; it is answered once, then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Held, together with locationOrigin, while the runtime location prompt is showing.
     */
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;

    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragmentMain(MainFragment fragmentMain) {
        this.fragmentMain = fragmentMain;
    }

    /**
     * textZoom 0 keeps the default size. A non-null url is loaded at once, POSTing postData when
     * that is given.
     */
    public void init(String name, String encoding, ProgressBar progressBar, int textZoom, Boolean javaScript, TabMenu bottomMenu,
                     boolean showBottomMenu, String url, String postData) {
        logTag = "*>" + name;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(javaScript);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName(encoding);
        // Multiple windows let window.open calls reach onCreateWindow.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        // Zero or less keeps the WebView's default text size.
        if (textZoom > 0) settings.setTextZoom(textZoom);

        this.progressBar = progressBar;
        this.bottomMenu = bottomMenu;
        this.showBottomMenu = showBottomMenu;
        // Needs bottomMenu and showBottomMenu assigned first.
        updateBottomMenu();

        // Added before any page loads, so the first page already sees the interface.
        addJavascriptInterface(new Bridge(), "byapps");
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());

        if (url != null) {
            // postData is sent as bytes in the platform's default charset.
            if (postData != null) postUrl(url, postData.getBytes());
            else loadUrl(url);
        }
    }

    public void updateBottomMenu() {
        if (bottomMenu == null) return;
        // Visible only when the menu is wanted and scrolling is not locked.
        bottomMenu.setVisibility(showBottomMenu && !scrollLocked ? View.VISIBLE : View.GONE);
    }

    public void openSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("ani", "up");
        // The transition has to be overridden straight after startActivity to apply to this
        // launch.
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_up, R.anim.scale_down);
    }

    /**
     * Empties a folder, the app's cache folder for null. The folder itself stays.
     */
    public void clearCacheDir(File dir) {
        if (dir == null) dir = getContext().getCacheDir();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Subfolders are emptied first because a directory can only be deleted once it is
            // empty.
            if (file.isDirectory()) clearCacheDir(file);
            // A failed delete is ignored.
            file.delete();
        }
    }

    /**
     * Answers the page's file input with what the picker returned.
     */
    public void onFileChooserResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onFileChooserResult:" + requestCode + "/" + resultCode);
        if (filePathCallback == null) return;
        // parseResult gives null on cancel, which tells the page that nothing was chosen; clearing
        // the field lets a later chooser start.
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION || locationCallback == null) return;
        // An empty result, such as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // retain is false, so the decision is not remembered and the page asks again next time.
        locationCallback.invoke(locationOrigin, granted, false);
        locationCallback = null;
    }

    private boolean handleUrl(String url) {
        Log.d(logTag, "url:" + url);
        if (url.startsWith("byapps://bannerLink")) {
            fragmentMain.handleLink(url, false);
        } else if (url.startsWith("byapps://")) {
            ((MainActivity) MainActivity.appContext).handleScheme(url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Returning false lets the WebView load web links itself.
            return false;
        } else {
            try {
                // Other schemes, such as tel:, go to whichever app handles them; with none
                // installed the link is only logged.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.d(logTag, "no app for " + url);
            }
        }
        // Returning true stops the WebView from loading the link.
        return true;
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            // The fragment's loading view is shown while each page loads and hidden again in
            // onPageFinished.
            if (fragmentMain != null && fragmentMain.loadingView != null) fragmentMain.loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (fragmentMain != null && fragmentMain.loadingView != null) fragmentMain.loadingView.setVisibility(View.GONE);
            String script = Prefs.getString(getContext(), "inject_js_set", "");
            // Runs after every finished load; an empty stored script is skipped.
            if (!script.equals("")) evaluateJavascript(script, null);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser that is still pending is answered with null first, because each callback
            // must be answered before a new one replaces it.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;
            // The picker's result must be passed back to onFileChooserResult for the page to get
            // its files.
            MainActivity.fileChooserLauncher.launch(params.createIntent());
            return true;
        }

        /**
         * A window the page opens is shown in this view; closing it goes back to the opener.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            popupOpened = true;
            // The new WebView is never added to a layout; it only catches the first navigation and
            // hands the URL to this view.
            WebView window = new WebView(getContext());
            window.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView child, WebResourceRequest request) {
                    // This loadUrl belongs to the outer ByappsWebView, so the popup's target page
                    // replaces the current one.
                    loadUrl(request.getUrl().toString());
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
            // Sending the message completes the window creation the page asked for.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            popupOpened = false;
            // The popup's page loaded in this view, so going back returns to the page that opened
            // it.
            if (canGoBack()) goBack();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // With the permission already granted, the origin is allowed at once without a
                // prompt, and the answer is not retained.
                callback.invoke(origin, true, false);
                return;
            }
            locationOrigin = origin;
            locationCallback = callback;
            // The answer arrives later through onPermissionResult with REQUEST_LOCATION.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /**
     * The page's calls into the app.
     */
    private class Bridge {
        /**
         * Opens the picker for the page's own upload; the file is POSTed to uploadUrl and the reply
         * handed to byapps_fileChooser_callback.
         */
        @JavascriptInterface
        public void fileChooser(final String uploadUrl) {
            // Bridge methods run on a WebView background thread; post moves the work to the UI
            // thread, where the activity and views may be touched.
            post(new Runnable() {
                @Override
                public void run() {
                    FileUploader.getInstance((Activity) getContext(), ByappsWebView.this).openCamera(uploadUrl);
                }
            });
        }

        /**
         * Records a product the shopper viewed, for the retargeting reminders.
         */
        @JavascriptInterface
        public void viewProduct(String code, String thum, String title, String link) {
            // Runs on the bridge's background thread; productCart must already exist, as
            // ByappsApplication creates it at start-up.
            AppUtils.productCart.addProduct(code, thum, title, link);
        }
    }
}
