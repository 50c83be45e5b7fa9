/*
 * Shows a push message as a popup that can appear over the lock screen and turn the screen on. The
 * extras supply the text, an optional image, a target URL, an open type and a check index. The
 * right button forwards the last three to MainActivity, while the left button and back only close.
 * wasPaused makes a second onPause close the popup, and closePopup resets it.
 */
package kr.co.mimetor.jenybiny;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class PushPopupActivity extends AppCompatActivity {
    private String logTag = "*>PushPopupActivity";
    /**
     * Counts pauses: the first only sets this flag, a later one closes the popup.
     */
    private boolean wasPaused = false;

    private void closePopup() {
        this.wasPaused = false;
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        closePopup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        // These flags let the popup show over the keyguard, dismiss it and wake the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Runs full screen and clears translucent status so the window draws its own system bar
        // backgrounds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        setContentView(R.layout.activity_pushpopup);

        Intent intent = getIntent();
        String msg = intent.getStringExtra("msg");
        final String openUrl = intent.getStringExtra("openurl");
        String imgurl = intent.getStringExtra("imgurl");
        final String openType = intent.getStringExtra("openType");
        final String pushCheckIdx = intent.getStringExtra("pushCheckIdx");

        ImageView icon = findViewById(R.id.icon);
        // Eight values give x and y radii for four corners. With a 30 px inset on every side,
        // RoundRectShape draws a 30 px band with 5 px rounded corners around a hollow centre.
        float[] outerR = new float[] { 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f };
        RectF inset = new RectF(30.0f, 30.0f, 30.0f, 30.0f);
        float[] innerR = new float[] { 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f };

        RoundRectShape shape = new RoundRectShape(outerR, inset, innerR);
        ShapeDrawable shape_drawable = new ShapeDrawable(shape);
        shape_drawable.getPaint().setColor(getResources().getColor(R.color.bg_darkblack));
        shape_drawable.getPaint().setAntiAlias(true);

        icon.setBackground(shape_drawable);

        TextView text = findViewById(R.id.msg);
        text.setText(msg);

        NetworkImageView img = findViewById(R.id.img);
        // An empty image URL hides the image view entirely; any other value is loaded through the
        // shared Volley image loader.
        if (imgurl.equals("")) {
            img.setVisibility(View.GONE);
        } else {
            ImageLoader imageLoader = VolleyHelper.getInstance(this).getImageLoader();
            img.setImageUrl(imgurl, imageLoader);
        }

        Button rightBtn = findViewById(R.id.bt_right);
        Button leftBtn = findViewById(R.id.bt_left);

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The push target's extras travel to MainActivity, and BROUGHT_TO_FRONT targets an
                // existing instance.
                Intent intent = new Intent(PushPopupActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                intent.putExtra("openurl", openUrl);
                intent.putExtra("openType", openType);
                intent.putExtra("pushCheckIdx", pushCheckIdx);

                startActivity(intent);
                // The popup closes right after handing off, so it does not stay above
                // MainActivity.
                closePopup();
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first pause only sets the flag; leaving the popup again after that closes it.
        if (this.wasPaused) {
            closePopup();
        } else {
            this.wasPaused = true;
        }
    }
}
