/*
 * An LRU memory cache of decoded bitmaps keyed by URL, plugged into Volley's ImageLoader through
 * getBitmap and putBitmap. sizeOf makes the limit a byte budget, and the least recently used
 * images are evicted first.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache, sized in bytes.
 */
public class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Room for three full screens of ARGB pixels.
     */
    public static int getCacheSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080×1920 screen gives 1080*1920*4*3 = 24,883,200 bytes, about 24 MB.
        return metrics.widthPixels * metrics.heightPixels * 4 * 3;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Must be in the same unit as maxSize, bytes here, or the limit would count entries
        // instead.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
