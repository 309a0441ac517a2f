/*
 * Declares two upload calls that take a local file path and emit UploadResult values through an
 * Observable.
 */
package com.ai.fly.base.service;

import androidx.annotation.Keep;

import io.reactivex.Observable;

import com.dralavo.storage.upload.core.UploadResult;

@Keep
public interface FileUploadService {

    Observable<UploadResult> uploadFile(String filePath);

    Observable<UploadResult> uploadFileWithProgress(String filePath);
}
