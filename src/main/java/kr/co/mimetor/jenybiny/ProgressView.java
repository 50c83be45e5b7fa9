/*
 * Image view that plays the progress_anim animation resource on demand, with a duration chosen by
 * the caller.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ProgressView extends androidx.appcompat.widget.AppCompatImageView {
    public ProgressView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
    }

    /**
     * Loads a new copy of the animation on each call, sets the duration in milliseconds, and
     * replaces any animation already running on the view.
     */
    public void animateProgress(int currentProgress, int duration) {
        Animation progressAnim = AnimationUtils.loadAnimation(
                getContext(),
                R.anim.progress_anim
        );
        progressAnim.setDuration(duration);
        startAnimation(progressAnim);
    }
}
