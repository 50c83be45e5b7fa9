/*
 * Picks the splash image from the "newsplash" path. A .gif file is read whole and handed to
 * GifImageView, any other existing file is decoded as a bitmap, and an empty or missing path falls
 * back to the launcher icon. A main-thread timer then finishes the activity with a fade and asks
 * the running MainActivity to check push agreement.
 */
package kr.co.mimetor.jenybiny;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shows the saved splash image ("newsplash"), or the app's own, for "splash_showtime" seconds,
 * then hands on to MainActivity's push agreement check.
 */
public class SplashActivity extends AppCompatActivity {
    private String logTag = "*>SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        GifImageView splashImage = findViewById(R.id.splashImage);
        String path = Prefs.getString(this, "newsplash", "");
        File file = new File(path);
        if (!path.equals("") && file.exists()) {
            if (path.endsWith(".gif")) {
                try {
                    // Reads and decodes the whole file on the main thread before the first frame
                    // is shown.
                    splashImage.setBytes(Files.readAllBytes(file.toPath()));
                    splashImage.startGifAnimation();
                } catch (IOException e) {
                    Log.d(logTag, "splash:" + e.getMessage());
                }
            } else {
                // decodeFile returns null for an unreadable image, which leaves the view empty.
                splashImage.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        } else {
            splashImage.setImageResource(R.mipmap.ic_launcher);
        }

        // With the default of 2, the delay is 2000 ms. A stored 0 closes the splash on the next
        // pass of the main loop.
        int showTime = Prefs.getInt(this, "splash_showtime", 2);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                closeSplash();
            }
        }, showTime * 1000L);
    }

    private void closeSplash() {
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
        // appContext is cast to MainActivity, so whenever it is set it must hold that activity.
        // When it is null, the push agreement check is skipped.
        if (MainActivity.appContext != null) ((MainActivity) MainActivity.appContext).checkPushAgreement();
    }

    /**
     * Left empty so the back key cannot close the splash before the timer does.
     */
    @Override
    public void onBackPressed() {
    }
}
