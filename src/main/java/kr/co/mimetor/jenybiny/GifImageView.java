package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows an animated GIF from its bytes.
 */
public class GifImageView extends AppCompatImageView {
    private byte[] bytes;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Decodes on the calling thread, which may be a background one, then shows and starts the
     * animation on the UI thread.
     */
    public void startGifAnimation() {
        try {
            final Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            post(new Runnable() {
                @Override
                public void run() {
                    setImageDrawable(drawable);
                    if (drawable instanceof Animatable) ((Animatable) drawable).start();
                }
            });
        } catch (IOException e) {
            Log.d("*>GifImageView", "decode:" + e.getMessage());
        }
    }
}
