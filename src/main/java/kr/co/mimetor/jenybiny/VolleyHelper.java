/*
 * Holds one process-wide Volley RequestQueue and an ImageLoader backed by a BitmapCache, both
 * created on the first getInstance call; later calls ignore their context argument.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class VolleyHelper {
    private static VolleyHelper instance;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private VolleyHelper(Context context) {
        // HurlStack gets no URL rewriter (null) and a socket factory from a fresh TLS context.
        requestQueue = Volley.newRequestQueue(context, new HurlStack(null, this.createSslSocketFactory()));
        imageLoader = new ImageLoader(requestQueue, new BitmapCache(BitmapCache.getCacheSize(context)));
    }

    private SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Default trust managers validate the server certificate chain
            context.init(null, null, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // A failure to set up TLS is raised as an AssertionError, so the first getInstance
            // call fails instead of returning a helper without a queue.
            throw new AssertionError(e);
        }
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized VolleyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyHelper(context);
        }

        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueueInstance() {
        return requestQueue;
    }
}
