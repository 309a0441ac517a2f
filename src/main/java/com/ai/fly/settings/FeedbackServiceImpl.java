/*
 * Sends user feedback to the PHP feedback endpoint, uploading an optional image first. feedback
 * runs uploadImage and then submitWithUpload. That step stops with a -11111 result if the upload
 * failed; otherwise it posts the form from buildParams with the image URL. Any error in the chain
 * becomes a FeedbackResult rather than an error. Uploaded URLs are cached by local path in
 * uploadedUrls, so sending the same image again skips the upload. The feedbackAppError overloads
 * all lead to one that submits in the background with from set to 4, no phone and no image.
 */
package com.ai.fly.settings;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ai.fly.base.bean.BasicRestResponse;
import com.ai.fly.base.bean.FeedbackRequestParams;
import com.ai.fly.base.bean.FeedbackResult;
import com.ai.fly.base.repository.BaseApiRepository;
import com.ai.fly.base.repository.ServerApiType;
import com.ai.fly.base.service.FileUploadService;
import com.ai.fly.utils.DeviceUtils;

import com.dralavo.log.Logger;

import com.dralavo.storage.upload.core.UploadResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import tv.athena.annotation.ServiceRegister;
import tv.athena.core.axis.Axis;

@ServiceRegister(serviceInterface = FeedbackService.class)
public class FeedbackServiceImpl extends BaseApiRepository implements FeedbackService {
    /**
     * Maps a local image path to the URL its upload returned. It is shared by every submission
     * made through this service instance.
     */
    public Map<String, String> uploadedUrls = new ConcurrentHashMap<>();
    public FileUploadService fileUploadService = Axis.Companion.getService(FileUploadService.class);
    /**
     * The PHP Retrofit client is created once, when this service is built.
     */
    public PhpFeedbackApi phpApi = getRetrofit(ServerApiType.PHP).create(PhpFeedbackApi.class);

    public interface PhpFeedbackApi {
        @FormUrlEncoded
        @POST("/index.php?r=Index/feedBack")
        Observable<BasicRestResponse> submitFeedback(@FieldMap Map<String, String> params);
    }

    @Override
    public Observable<FeedbackResult> feedback(int from, @NonNull String content, int problemType, @Nullable String phone, @Nullable String materialId, @Nullable String image) {
        // A null image becomes the empty string, which uploadImage treats as no image.
        String imagePath = TextUtils.isEmpty(image) ? "" : image;
        // onErrorReturn turns an upload or request error into a FeedbackResult built from the
        // throwable, so subscribers get a result instead of an error.
        return uploadImage(imagePath)
                .flatMap((UploadResult r) -> submitWithUpload(from, content, problemType, phone, materialId, r))
                .onErrorReturn(FeedbackResult::new);
    }

    /**
     * 上报app错误
     */
    @Override
    @SuppressLint("CheckResult")
    public void feedbackAppError(@NonNull String content, int problemType, @Nullable String materialId) {
        // Runs on the io scheduler after a 200 ms delay. The Disposable is not kept, and the
        // outcome goes to the two static handlers below.
        Observable.just("feedbackAppError")
                .subscribeOn(Schedulers.io())
                .delay(200, TimeUnit.MILLISECONDS)
                .flatMap(s -> submitAppError(content, problemType, materialId, ""))
                .subscribe(r -> onAppErrorSuccess(r), e -> onAppErrorFailure(e));
    }

    public static void onAppErrorSuccess(FeedbackResult result) throws Exception {
    }

    public static void onAppErrorFailure(Throwable e) throws Exception {
    }

    private ObservableSource<FeedbackResult> submitAppError(@NonNull String content, int problemType, @Nullable String materialId, @Nullable String image) throws Exception {
        // App-error reports use from 4 with an empty phone. With the empty image, uploadImage
        // returns without uploading.
        return feedback(4, content, problemType, "", materialId, image);
    }

    private ObservableSource<FeedbackResult> submitWithUpload(int from, @NonNull String content, int problemType, @Nullable String phone, @Nullable String materialId, UploadResult result) throws Exception {
        // With no image, the result is not successful but has no error message, so code stays 0
        // and the form is sent with a null image URL. Only a failed upload, whose message
        // uploadFailedResult sets, gives -11111.
        int code = 0;
        if (!result.isSuccess() && !TextUtils.isEmpty(result.getErrorMessage())) {
            code = -11111;
        }
        if (code == -11111) { // 图片上传失败时直接返回失败结果
            return Observable.just(new FeedbackResult(code, "upload image fail"));
        }
        String image = result.getUrl();
        Map<String, String> paramsMap = buildParams(from, content, problemType, phone, materialId, image, "");
        // The server's code and msg become the FeedbackResult unchanged.
        return phpApi.submitFeedback(paramsMap).map(rsp -> toFeedbackResult(rsp));
    }

    public static FeedbackResult toFeedbackResult(BasicRestResponse rsp) throws Exception {
        return new FeedbackResult(rsp.code, rsp.msg);
    }

    private UploadResult cacheUploadUrl(String imagePath, UploadResult result) throws Exception {
        if (result.getUrl() != null) { // a failed upload has no URL, and ConcurrentHashMap takes no null
            uploadedUrls.put(imagePath, result.getUrl());
        }
        return result;
    }

    /**
     * Used when the upload stream errors. It logs the throwable and returns an unsuccessful result
     * whose error message makes submitWithUpload report -11111.
     */
    public static UploadResult uploadFailedResult(String imagePath, long size, Throwable e) throws Exception {
        Logger.tag("Feedback").error(e, "uploadFile error");
        UploadResult result = new UploadResult(imagePath, null, false, 0, size);
        result.setErrorMessage(e.toString());
        return result;
    }

    public final Observable<UploadResult> uploadImage(String imagePath) {
        // For an empty path, File.length returns 0, so the no-image result carries size 0.
        long size = new File(imagePath).length();
        if (TextUtils.isEmpty(imagePath)) { //无图片
            return Observable.just(new UploadResult(imagePath, null, false, 0, size));
        }
        // 如果已经传过图片，直接读取map内缓存的url
        String lastUrl = uploadedUrls.get(imagePath);
        // A cached URL is wrapped as a successful result without calling the upload service.
        if (!TextUtils.isEmpty(lastUrl)) {
            return Observable.just(new UploadResult(imagePath, lastUrl, true, size, size));
        }
        // A successful upload has its URL cached, and an upload error becomes a failed result
        // instead of ending the stream.
        return fileUploadService.uploadFile(imagePath)
                .map((UploadResult r) -> cacheUploadUrl(imagePath, r))
                .onErrorReturn((Throwable e) -> uploadFailedResult(imagePath, size, e));
    }

    public final Map<String, String> buildParams(int from, @NonNull String content, int problemType, @Nullable String phone, @Nullable String materialId,
                                            @Nullable String image, @Nullable String logUrl) {
        FeedbackRequestParams requestParams = new FeedbackRequestParams();
        // The app id, the app name and the user id "0" are fixed. The other values come from the
        // caller and DeviceUtils, and the map from getParams is posted as form fields.
        requestParams.appId = 77;
        requestParams.appName = "VFly";
        requestParams.appVer = DeviceUtils.getVersion();
        requestParams.from = from;
        requestParams.problemType = problemType;
        requestParams.content = content;
        requestParams.materialId = materialId;
        requestParams.userId = "0";
        requestParams.deviceId = DeviceUtils.getGuid();
        requestParams.phone = phone;
        requestParams.osVer = DeviceUtils.getSysVersion();
        requestParams.deviceModel = DeviceUtils.getDeviceModel();
        requestParams.screen = DeviceUtils.getScreenSize();
        requestParams.language = DeviceUtils.getLanguage();
        requestParams.image = image;
        requestParams.logUrl = logUrl;
        return requestParams.getParams();
    }

    @Override
    public void feedbackAppError(@NonNull String content, int problemType) {
        // Delegates with an empty material id.
        feedbackAppError(content, problemType, "");
    }

    @Override
    public void feedbackAppError(Map<String, String> map, int problemType, @Nullable String materialId) {
        // Each entry becomes a JSON string property, so a null map sends "{}" as the content. An
        // entry that JSONObject rejects is skipped after its stack trace is printed.
        JSONObject jsonObject = new JSONObject();
        if (null != map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    jsonObject.put(entry.getKey(),entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        feedbackAppError(jsonObject.toString(), problemType, materialId);
    }

    @Override
    public void feedbackAppError(Map<String, String> map, int problemType) {
        // Delegates with an empty material id.
        feedbackAppError(map, problemType, "");
    }
}
