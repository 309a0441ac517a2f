/*
 * Wraps AlertDialog's item list. The choices are copied into an array when the dialog is shown,
 * and a tap first dismisses the dialog, then gives the listener the row index and that array's
 * text.
 */
package com.ai.fly.view;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/** A list of choices; picking one closes the dialog and reports its position and text. */
public class ChoiceDialog {

    public interface OnChoiceListener {
        void onChoice(int index, String text);
    }

    private final Context context;
    private final List<String> items;

    public ChoiceDialog(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void show(OnChoiceListener listener) {
        // Taken at show time, so changes to items after this don't reach an open dialog.
        String[] texts = items.toArray(new String[0]);
        new AlertDialog.Builder(context)
                .setItems(texts, (dialog, which) -> {
                    dialog.dismiss();
                    // With no listener the tap still closes the dialog.
                    if (listener != null) {
                        listener.onChoice(which, texts[which]);
                    }
                })
                .show();
    }
}
