package com.yy.bi.videoeditor.interfaces;

import androidx.annotation.StringRes;

/** Shows a short message to the user. */
public interface ToastService {
    void showToast(String message);

    void showToast(@StringRes int message);
}
