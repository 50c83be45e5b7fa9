/*
 * Puts a ProgressView in the middle of the frame and ties its animation to the frame's visibility:
 * becoming VISIBLE starts the progress animation, and any other visibility clears it.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The web page's loading indicator: a turning ProgressView while visible.
 */
public class LoadingView extends FrameLayout {
    private final ProgressView progressView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressView = new ProgressView(context, null);
        progressView.setImageResource(R.drawable.loading);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // A call that comes before the constructor has assigned progressView only sets the
        // visibility, since there is nothing yet to animate.
        if (progressView == null) return;
        if (visibility == VISIBLE) progressView.animateProgress(0, 500);
        else progressView.clearAnimation();
    }
}
