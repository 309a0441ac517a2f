/*
 * Feedback contract. feedback returns an observable result to the feedback screen, while the
 * feedbackAppError overloads return nothing. They take the report either as text or as a key-value
 * map, with or without a material id.
 */
package com.ai.fly.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ai.fly.base.bean.FeedbackResult;

import io.reactivex.Observable;

import java.util.Map;

/** Sends user feedback and app error reports to the feedback server. */
public interface FeedbackService {
    Observable<FeedbackResult> feedback(int from, @NonNull String content, int problemType, @Nullable String phone,
                                        @Nullable String materialId, @Nullable String image);

    void feedbackAppError(@NonNull String content, int problemType, @Nullable String materialId);

    void feedbackAppError(@NonNull String content, int problemType);

    void feedbackAppError(Map<String, String> map, int problemType, @Nullable String materialId);

    void feedbackAppError(Map<String, String> map, int problemType);
}
