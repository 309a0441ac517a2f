package com.yy.bi.videoeditor.serverapi;

import com.yy.bi.videoeditor.pojo.InputBean;

import java.io.File;

import apimodel.ApiResponse;
import apimodel.QueryResponse;
import apimodel.UploadResponse;

/** The AI server: upload inputs, start a task of a type, poll it by token. Calls block. */
public interface ServerAPIService {
    UploadResponse upload(File file);

    ApiResponse requestApi(String aiType, InputBean.ServerInputCfg serverInputCfg);

    QueryResponse query(String token);
}
