package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ProgressView extends androidx.appcompat.widget.AppCompatImageView {
    public ProgressView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
    }

    public void animateProgress(int currentProgress, int targetProgress) {
        Animation progressAnim = AnimationUtils.loadAnimation(
                getContext(),
                R.anim.progress_anim
        );
        // The target value becomes the animation duration in milliseconds, so 500 runs for half a
        // second.
        progressAnim.setDuration(targetProgress);
        startAnimation(progressAnim);
    }
}
