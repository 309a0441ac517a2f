package com.ai.fly.base.service;

import androidx.annotation.Keep;

import io.reactivex.z_2;

import com.dralavo.storage.upload.core.UploadResult;

@Keep
public interface FileUploadService {

    z_2<UploadResult> uploadFile(String filePath);

    z_2<UploadResult> uploadFileWithProgress(String filePath);
}
