package com.bi.baseui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dralavo.log.Logger;

/**
 * Tells that a job failed and offers to run it again. Retry runs the retry action; cancel, back
 * or a tap outside runs the cancel action. The report values are logged with the choice.
 */
public class RetryDialog extends DialogFragment {

    private static final String TAG = "RetryDialog";

    private Runnable onRetry;
    private Runnable onCancel;
    private String title;
    private String retryText;
    private String detail;

    public void showDialog(FragmentManager fm, Runnable onRetry, Runnable onCancel, String title, String retryText,
                           int source, int type, long errorCode, String materialId) {
        this.onRetry = onRetry;
        this.onCancel = onCancel;
        this.title = title;
        this.retryText = retryText;
        this.detail = "material=" + materialId + " source=" + source + " type=" + type + " code=" + errorCode;
        if (!fm.isStateSaved()) {
            show(fm, TAG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A dialog restored by the system has lost its actions, so it is closed.
        if (onRetry == null) {
            dismissAllowingStateLoss();
        }
        return new AlertDialog.Builder(requireContext())
                .setMessage(title)
                .setPositiveButton(retryText, (dialog, which) -> {
                    Logger.i(TAG, "retry " + detail);
                    if (onRetry != null) {
                        onRetry.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> runCancel())
                .create();
    }

    @Override
    public void onCancel(@NonNull android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        runCancel();
    }

    private void runCancel() {
        Logger.i(TAG, "cancel " + detail);
        if (onCancel != null) {
            onCancel.run();
        }
    }
}
