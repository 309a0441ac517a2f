package com.ai.fly.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ai.fly.R;

/**
 * A small dialog with a message, a 0-100 progress bar and the percentage. Values may be set
 * before the dialog is first shown.
 */
public class CommonProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView messageTv;
    private TextView percentTv;
    private CharSequence message = "";
    private int progress;

    public CommonProgressDialog(Context context) {
        super(context, R.style.CommonProgressDialog);
        setContentView(R.layout.common_progress_dialog);
        progressBar = findViewById(R.id.progress_bar);
        messageTv = findViewById(R.id.progress_message);
        percentTv = findViewById(R.id.progress_percent);
        progressBar.setMax(100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh();
    }

    public void setMessage(@StringRes int resId) {
        setMessage(getContext().getString(resId));
    }

    public void setMessage(CharSequence message) {
        this.message = message == null ? "" : message;
        refresh();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        refresh();
    }

    private void refresh() {
        messageTv.setText(message);
        progressBar.setProgress(progress);
        percentTv.setText(progress + "%");
    }
}
