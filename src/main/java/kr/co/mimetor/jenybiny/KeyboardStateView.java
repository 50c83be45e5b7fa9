package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.view.View;

/**
 * An empty view over the whole window. With adjustResize the window shrinks while the soft
 * keyboard is up, so a shrinking height means the keyboard was shown and a growing one that it
 * was hidden.
 */
public class KeyboardStateView extends View {
    public interface OnShownKeyboardListener {
        void onShownKeyboard();
    }

    public interface OnHiddenKeyboardListener {
        void onHiddenKeyboard();
    }

    private OnShownKeyboardListener shownListener;
    private OnHiddenKeyboardListener hiddenListener;

    public KeyboardStateView(Context context) {
        super(context);
    }

    public void setOnShownKeyboard(OnShownKeyboardListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
        hiddenListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout and a rotation change the width too: neither is the keyboard.
        if (oldh == 0 || w != oldw) return;
        if (h < oldh && shownListener != null) shownListener.onShownKeyboard();
        else if (h > oldh && hiddenListener != null) hiddenListener.onHiddenKeyboard();
    }
}
