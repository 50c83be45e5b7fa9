/*
 * Keeps the texts and listeners given at construction and applies them to the dialog_message
 * layout in onCreate, which runs when the dialog is first shown. The public constructors all lead
 * to the private one: the one-button form passes a null noText, and the two-button forms pass an
 * empty subContent. Because the dialog is not cancelable, the back key does not close it, and the
 * button listeners must dismiss it themselves.
 */
package kr.co.mimetor.jenybiny;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's message dialog: a title, a message and one button, or two buttons with their own
 * listeners.
 */
public class MessageDialog extends Dialog {
    private final String title;
    private final String content;
    private final String subContent;
    private final int gravity;
    private final String yesText;
    private final String noText;
    private final View.OnClickListener yesListener;
    private final View.OnClickListener noListener;

    /**
     * A null noText keeps the second button in the visibility the layout gives it, and then
     * noListener is never used.
     */
    private MessageDialog(Context context, String title, String content, String subContent, int gravity, String yesText,
                          String noText, View.OnClickListener yesListener, View.OnClickListener noListener) {
        super(context, R.style.NewDialog);
        this.title = title;
        this.content = content;
        this.subContent = subContent;
        this.gravity = gravity;
        this.yesText = yesText;
        this.noText = noText;
        this.yesListener = yesListener;
        this.noListener = noListener;
    }

    /**
     * One button. subContent, when not empty, shows under the message.
     */
    public MessageDialog(Context context, String title, String content, String subContent, int gravity,
                         String okText, View.OnClickListener okListener) {
        this(context, title, content, subContent, gravity, okText, null, okListener, null);
    }

    public MessageDialog(Context context, String title, String content, int gravity, String yesText, String noText,
                         View.OnClickListener yesListener, View.OnClickListener noListener) {
        // An empty subContent keeps the sub-message view in its layout visibility.
        this(context, title, content, "", gravity, yesText, noText, yesListener, noListener);
    }

    public MessageDialog(Context context, String title, String content, int gravity, String yesText, String noText,
                         View.OnClickListener yesListener, View.OnClickListener noListener,
                         DialogInterface.OnDismissListener dismissListener) {
        this(context, title, content, gravity, yesText, noText, yesListener, noListener);
        // Dialog calls this listener on every dismissal, whichever button listener or other code
        // triggers it.
        setOnDismissListener(dismissListener);
    }

    /**
     * Returns the message exactly as it was passed to the constructor.
     */
    public String getContent() {
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        // Set here rather than in the constructor, and it holds for every showing of this dialog.
        setCancelable(false);

        ((TextView) findViewById(R.id.dialogTitle)).setText(title);
        TextView contentView = findViewById(R.id.dialogContent);
        contentView.setText(content);
        contentView.setGravity(gravity);
        TextView subView = findViewById(R.id.dialogSubContent);
        // A null or empty subContent leaves the sub-text view untouched.
        if (subContent != null && !subContent.equals("")) {
            subView.setText(subContent);
            subView.setVisibility(View.VISIBLE);
        }

        Button yesBtn = findViewById(R.id.dialogYesBtn);
        yesBtn.setText(yesText);
        // A null yesListener leaves the button tappable but inert, and since the dialog is not
        // cancelable it then stays open.
        yesBtn.setOnClickListener(yesListener);
        // Only noText decides whether the second button appears. With a null noListener, that
        // button does nothing when tapped.
        if (noText != null) {
            Button noBtn = findViewById(R.id.dialogNoBtn);
            noBtn.setText(noText);
            noBtn.setOnClickListener(noListener);
            noBtn.setVisibility(View.VISIBLE);
        }
    }
}
