/*
 * Infers the keyboard state on each global layout pass from how much of the window is hidden at
 * the bottom. Listeners hear only changes, which the opened flag tracks. The constructor registers
 * this object, and nothing in this class unregisters it.
 */
package com.yy.bi.videoeditor.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/** Tells listeners when the soft keyboard opens or closes over a root view. */
public class SoftKeyboardUtil implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface OnSoftKeyboardListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final View rootView;
    private final List<OnSoftKeyboardListener> listeners = new ArrayList<>();
    private boolean opened;

    public SoftKeyboardUtil(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(OnSoftKeyboardListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnSoftKeyboardListener listener) {
        listeners.remove(listener);
    }

    /** The keyboard counts as open when it hides more than a quarter of the screen. */
    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        // Height hidden below the visible frame. A 2400 px tall root with visible bottom 1500
        // hides 900 px; that exceeds 600, so the keyboard counts as opened with height 900.
        int hidden = screenHeight - visible.bottom;
        if (!opened && hidden > screenHeight / 4) {
            opened = true;
            // Listeners are called from a copy of the list, so a callback may add or remove
            // listeners.
            for (OnSoftKeyboardListener l : new ArrayList<>(listeners)) l.onSoftKeyboardOpened(hidden);
        } else if (opened && hidden <= screenHeight / 4) {
            opened = false;
            for (OnSoftKeyboardListener l : new ArrayList<>(listeners)) l.onSoftKeyboardClosed();
        }
    }
}
