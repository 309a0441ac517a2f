/*
 * Connects FeedbackActivity to FeedbackService. submitFeedback starts the service call through the
 * base class's newCall and also asks SettingService to report logs from around the current time.
 * Results that carry data are posted to resultLiveData, which the activity observes.
 */
package com.ai.fly.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.ai.fly.base.bean.FeedbackResult;
import com.dralavo.arch.viewmodel.BaseViewModel;
import com.dralavo.arch.viewmodel.CallResult;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.athena.core.axis.Axis;

public class FeedbackViewModel extends BaseViewModel {

    public final MutableLiveData<FeedbackResult> resultLiveData = new MutableLiveData();

    public FeedbackService feedbackService = Axis.Companion.getService(FeedbackService.class);

    public void submitFeedback(int from,
                               @NonNull String content,
                               int problemType,
                               @Nullable String phone,
                               @Nullable String materialId,
                               @Nullable String image) {
        Observable<FeedbackResult> observable = feedbackService.feedback(from, content, problemType, phone, materialId, image);
        newCall(observable, e -> onResult(e));
        reportLog(content);
    }

    /**
     * A CallResult without data sets nothing, so observers are not notified.
     */
    private void onResult(CallResult<FeedbackResult> result) {
        if (null != result.data) {
            resultLiveData.setValue(result.data);
        }
    }

    public final void reportLog(String content) {
        SettingService settingService = Axis.Companion.getService(SettingService.class);
        if (null != settingService) {
            long curr = System.currentTimeMillis();
            // The window runs 30 minutes either side of now, at minute precision: at 10:15 it
            // sends 09:45 and 10:45. The same Date object is reused for the end time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date start = new Date(curr - 30 * 60 * 1000);
            String startStr = format.format(start);
            start.setTime(curr + 30 * 60 * 1000);
            String endStr = format.format(start);
            settingService.reportLogToFeedbackSys(content, startStr, endStr);
        }
    }
}
