/*
 * Streams a local file to the upload server as a raw POST on CommonService's OkHttp client and
 * reports progress and the outcome as UploadResult items. uploadFileWithProgress runs upload on
 * the io scheduler. upload emits one item per chunk written, then one final item, either success
 * with the URL or failure with a message, and completes. uploadFile keeps only that final item. An
 * IOException from the file or the network reaches subscribers as onError.
 */
package com.ai.fly.base.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import tv.athena.annotation.ServiceRegister;
import tv.athena.core.axis.Axis;

import com.dralavo.storage.upload.core.UploadResult;

/**
 * Uploads a file's bytes to the upload server ({@code POST /upload?name=<file name>}) on CommonService's
 * client; the server answers {"code": 0, "url": the file's URL} or a negative code and a message.
 */
@ServiceRegister(serviceInterface = FileUploadService.class)
public class FileUploadServiceImpl implements FileUploadService {
    private static final String UPLOAD_URL = "http://upload.app.example/upload";
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    /** Emits only the final result. */
    @Override
    public Observable<UploadResult> uploadFile(String filePath) {
        // A missing file or a server error still yields one failed item, not an error.
        return uploadFileWithProgress(filePath).takeLast(1);
    }

    /** Emits a result per chunk sent (not yet successful, no URL), then the final result. */
    @Override
    public Observable<UploadResult> uploadFileWithProgress(String filePath) {
        // Observable.create turns the IOException that upload may throw into onError.
        return Observable.<UploadResult>create(emitter -> upload(filePath, emitter)).subscribeOn(Schedulers.io());
    }

    private void upload(String filePath, ObservableEmitter<UploadResult> emitter) throws IOException {
        File file = new File(filePath);
        // Read before the check, so a missing file reports a total of 0.
        long total = file.length();
        if (!file.isFile()) {
            emitter.onNext(failed(filePath, total, "no such file: " + filePath));
            emitter.onComplete();
            return;
        }
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return OCTET_STREAM;
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Progress goes in 64 KiB steps: a 150 KiB file reports 65536, 131072 and 153600
                // bytes sent.
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        emitter.onNext(new UploadResult(filePath, null, false, sent, total));
                    }
                }
            }
        };
        // The file name travels as the name query parameter, encoded by HttpUrl.
        HttpUrl url = HttpUrl.get(UPLOAD_URL).newBuilder().addQueryParameter("name", file.getName()).build();
        Call call = Axis.Companion.getService(CommonService.class).getCommonOkHttpClient()
                .newCall(new Request.Builder().url(url).post(body).build());
        // Disposing the subscription cancels the call, which makes execute fail.
        emitter.setCancellable(call::cancel);
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                emitter.onNext(failed(filePath, total, "HTTP " + response.code()));
            } else {
                JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                // Success needs code 0 and a url field; otherwise msg, if present, becomes the
                // error message.
                if (json.get("code").getAsInt() == 0 && json.has("url")) {
                    emitter.onNext(new UploadResult(filePath, json.get("url").getAsString(), true, total, total));
                } else {
                    emitter.onNext(failed(filePath, total, json.has("msg") ? json.get("msg").getAsString() : "upload failed"));
                }
            }
        }
        emitter.onComplete();
    }

    private static UploadResult failed(String filePath, long total, String message) {
        // Failed items report 0 bytes sent against the file's total.
        UploadResult result = new UploadResult(filePath, null, false, 0, total);
        result.setErrorMessage(message);
        return result;
    }
}
