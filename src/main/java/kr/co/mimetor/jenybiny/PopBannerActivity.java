/*
 * Shows a dimmed popup banner built from intent extras: a tap target URL, an image URL, an API URL
 * and an index. onCreate decodes the image URL and shows either the GIF view or the Volley network
 * image view, depending on whether the URL contains ".gif". Both views share the same click logic.
 * A click either reports the tap through MainActivity.sendPopClick before routing the target URL,
 * or routes it directly. Scheme URLs go to feed webviews, an external viewer or
 * MainActivity.handleScheme. When apiUrl names the finish-popup path, the close buttons end the
 * whole task and the "not today" choice goes under its own preference key.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

public class PopBannerActivity extends AppCompatActivity {
    /**
     * Both values are replaced by intent extras in onCreate before any handler is attached, and
     * every close and click handler reads them; apiUrl alone decides the finish-popup behaviour.
     */
    private String openUrl = "";
    private String apiUrl = "";

    private NetworkImageView bannerImage;
    private GifImageView gifImage;
    private Context context;

    private MessageDialog dialog;

    /**
     * Uses no enter animation for whatever is revealed and fades this popup out.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    /**
     * Three exact scheme URLs open server feeds in a webview with a top bar, and the settings
     * scheme is handed to MainActivity. The window and safari prefixes open the text after "?" in
     * a webview without a top bar or in an external ACTION_VIEW handler. Any other scheme does
     * nothing here.
     */
    private void openByScheme(String schemeUrl) {
        if (schemeUrl.equals("byapps://shopNews")) {
            openWebview(Define.SERVER_URL + "/API6.1/news_feed.php", true);
        } else if (schemeUrl.equals("byapps://shopPush")) {
            openWebview(Define.SERVER_URL + "/API6.1/push_feed.php", true);
        } else if (schemeUrl.equals("byapps://shopCoupon")) {
            openWebview(Define.SERVER_URL + "/API6.1/app_coupon.php", true);
        } else if (schemeUrl.equals("byapps://showSettings")) {
            ((MainActivity) MainActivity.appContext).handleScheme(schemeUrl);
        } else if (schemeUrl.startsWith("byapps://window")) {
            // replaceFirst takes a regex, so the slashes and "?" are escaped; a URL with the
            // prefix but no "?" does not match and temp keeps the whole scheme string.
            String temp = schemeUrl.replaceFirst("byapps:\\/\\/window\\?", "");
            // A bare prefix with nothing after "?" leaves temp empty and opens nothing.
            if (!temp.equals("")) openWebview(temp, false);
        } else if (schemeUrl.startsWith("byapps://safari")) {
            String temp = schemeUrl.replaceFirst("byapps:\\/\\/safari\\?", "");
            if (!temp.equals("")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(temp));
                startActivity(i);
            }
        }
    }

    /**
     * The popup closes after routing even when openByScheme matched no scheme.
     */
    private void handleBannerClick() {
        if (openUrl.startsWith("byapps://")) {
            openByScheme(openUrl);
        } else {
            ((MainActivity) MainActivity.appContext).handleScheme(openUrl);
        }
        closeActivity();
    }

    /**
     * The finish popup stores its date under a separate key, so dismissing it for today does not
     * affect the ordinary banner's key.
     */
    private void saveNotTodayPref() {
        String prefKey = "notToday";
        if (apiUrl.contains("/API6.1/app_finish_popup.php")) {
            prefKey = "notToday_rp";
        }

        String today = AppUtils.getTodayDateString();
        Prefs.putString(context, prefKey, today);
    }

    private void openWebview(String _url, boolean isTopbar) {
        // Only these four server paths mark the page as an API page; for example the news feed is
        // flagged, while the push feed opened by openByScheme is not.
        boolean isApi = _url.contains("/API6.1/news_feed.php") ||
                _url.contains("/API6.1/app_coupon.php") ||
                _url.contains("/API6.1/reward_list.php") ||
                _url.contains("/API6.1/app_retarget_cart.php");

        Intent intent = new Intent(context, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", isApi);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("title", "");
        intent.putExtra("url", _url);
        intent.putExtra("fromSettings", false);
        intent.putExtra("ani", "side");

        startActivity(intent);
        // Overrides the new activity's transition to slide it in from the right while this one
        // scales down.
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    private void finishAllActivities() {
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, which is how the finish popup quits the app.
        finishAffinity();
    }

    private void handlePushAction(String openIdx) {
        ((MainActivity) MainActivity.appContext).sendPopClick(openIdx, apiUrl);
        handleBannerClick();
    }

    /**
     * NetworkImageView fetches asynchronously; the catch covers only exceptions thrown while
     * getting the loader or setting the URL, then shows the default image and a toast whose
     * callback raises an error dialog.
     */
    private void loadBannerImage(String imageUrl) {
        try {
            ImageLoader imageLoader = VolleyHelper.getInstance(context).getImageLoader();

            bannerImage.setImageUrl(imageUrl, imageLoader);

        } catch (Exception e) {
            bannerImage.setDefaultImageResId(R.drawable.pop_default);

            ToastHelper.show(context, getString(R.string.network_error),
                    new ToastHelper.Callback() {
                        @Override
                        public void onMessage(Context context, String errorMessage) {
                            showErrorDialog(context, errorMessage);
                        }
                    });
        }
    }

    public void showErrorDialog(Context context, String errorMessage) {
        // The dialog is kept in a field so its own button listener can dismiss it.
        dialog = new MessageDialog(context, context.getString(R.string.app_name),
                errorMessage, "", Gravity.CENTER,
                context.getString(android.R.string.yes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Do nothing - prevent back button
    }

    /**
     * Reads the whole GIF into memory in 1 KB chunks, hands the bytes to gifImage and starts
     * playback. Any exception ends the task quietly, leaving the placeholder set in onCreate.
     */
    private class BannerImageLoader extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                InputStream stream = new URL(params[0]).openStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                try {
                    int bytesRead;
                    byte[] buffer = new byte[1024];

                    while ((bytesRead = stream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    gifImage.setBytes(outputStream.toByteArray());
                    gifImage.startGifAnimation();

                } catch (Exception e) {
                } finally {
                    // Runs whether or not the read succeeded, closing both streams.
                    outputStream.close();
                    stream.close();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams carries only the dim flag, darkening the screen behind the popup to
        // 30%.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.activity_popbanner);

        context = this;
        final Intent intent = getIntent();
        final String openIdx = intent.getStringExtra("openidx");
        this.openUrl = intent.getStringExtra("openurl");
        String bannerImageUrl = intent.getStringExtra("imgurl");
        this.apiUrl = intent.getStringExtra("apiurl");

        try {
            // Percent-decodes the image URL; if decoding throws, the raw extra is kept.
            bannerImageUrl = URLDecoder.decode(bannerImageUrl, "UTF-8");
        } catch (Exception e) {
        }

        bannerImage = findViewById(R.id.pop_banner);
        gifImage = findViewById(R.id.pop_banner_gif);

        // ".gif" anywhere in the URL selects the GIF view; the same test below picks the matching
        // loader.
        if (bannerImageUrl.contains(".gif")) {
            gifImage.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.GONE);
        } else {
            gifImage.setVisibility(View.GONE);
            bannerImage.setVisibility(View.VISIBLE);
        }

        Button closeTodayBtn = findViewById(R.id.closeTodayBtn);
        closeTodayBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveNotTodayPref();

                // On the finish popup, closing for today quits the app rather than only closing
                // the banner.
                if (apiUrl.contains("/API6.1/app_finish_popup.php")) {
                    finishAllActivities();
                } else {
                    closeActivity();
                }
            }
        });

        Button closePopBtn = findViewById(R.id.closePopBtn);
        closePopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (apiUrl.contains("/API6.1/app_finish_popup.php")) {
                    finishAllActivities();
                } else {
                    closeActivity();
                }
            }
        });

        if (apiUrl.contains("/API6.1/app_finish_popup.php")) {
            // Relabels the plain close button as quit, since on the finish popup it ends the task.
            closePopBtn.setText(getString(R.string.quit));
        }

        bannerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tap is reported only when both openIdx and apiUrl are non-empty; otherwise
                // the URL is routed without a report.
                if (openIdx.equals("") || apiUrl.equals("")) {
                    handleBannerClick();
                } else {
                    handlePushAction(openIdx);
                }
            }
        });

        gifImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (openIdx.equals("") || apiUrl.equals("")) {
                    handleBannerClick();
                } else {
                    handlePushAction(openIdx);
                }
            }
        });

        if (bannerImageUrl.contains(".gif")) {
            // The default image shows until the background download replaces it.
            gifImage.setImageResource(R.drawable.pop_default);
            new BannerImageLoader().execute(bannerImageUrl);
        } else {
            loadBannerImage(bannerImageUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
