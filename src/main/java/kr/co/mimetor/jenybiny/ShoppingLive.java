package kr.co.mimetor.jenybiny;

import android.os.Bundle;

/**
 * The live shopping page, a WebviewActivity that MainActivity closes when the app exits.
 */
public class ShoppingLive extends WebviewActivity {
    public static ShoppingLive instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public void closeLive() {
        closeWebview();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
