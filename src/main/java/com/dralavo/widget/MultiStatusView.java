/*
 * Keeps one centered TextView inside a FrameLayout and rewrites it through render whenever the
 * status or either text changes. The TextView is GONE whenever the chosen text is empty, so status
 * 0 or an unset message shows nothing of its own.
 */
package com.dralavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A cover for a list or page in one of three states: 0 content (shows nothing of its own),
 * 1 empty (shows the empty text), 2 error (shows the error text).
 */
public class MultiStatusView extends FrameLayout {
    private final TextView textView;
    private CharSequence emptyText = "";
    private CharSequence errorText = "";
    private int status = 0;

    public MultiStatusView(Context context) {
        this(context, null);
    }

    public MultiStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // render runs from the constructor, so the view starts in status 0 with its text hidden.
        render();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        render();
    }

    public void setEmptyText(int resId) {
        emptyText = getContext().getText(resId);
        render();
    }

    public void setErrorText(int resId) {
        setErrorText(getContext().getText(resId));
    }

    public void setErrorText(CharSequence text) {
        errorText = text;
        render();
    }

    private void render() {
        // Any status other than 1 or 2 falls to the empty string. For example, setStatus(5) hides
        // the text just as 0 does.
        CharSequence text = status == 1 ? emptyText : status == 2 ? errorText : "";
        textView.setText(text);
        textView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
