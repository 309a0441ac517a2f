package com.dralavo.venus;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Venus 模型列表接口
 */
public interface VenusModelApi {

    /**
     * 获取 Venus 模型列表
     * @param useVersion venus 版本
     */
    @GET("/index.php?r=umake/getVenusModelList")
    io.reactivex.Single<model.VenusModelRsp> getVenusModelList(@Query("venus_version") String useVersion);


}
