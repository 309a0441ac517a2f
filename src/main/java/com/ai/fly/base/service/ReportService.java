package com.ai.fly.base.service;

import androidx.annotation.Keep;

import io.reactivex.Observable;

import java.util.List;

import push.PushType;

@Keep
public interface ReportService {


    Observable<Integer> reportEvent(String sType, String sContent);

    /**
     * 上报推送状态
     * @param messageId 消息id
     * @param eType 推送类型
     */
    Observable<Integer> reportPushStatus(long messageId, int platform, PushType eType);

    /**
     * 上传视频批量浏览记录
     *
     * @param vMomIds 视频对应的momId集合
     */
    Observable<Integer> reportVideoBrowse(List<Long> vMomIds);

    /**
     * 上传视频下载次数
     *
     * @param momId        mom id
     * @param materialId   素材id
     * @param materialType 素材类型
     */
    Observable<Integer> reportVideoDownload(long momId, String materialId, String materialType);

    /**
     * 上传视频播放时长
     *
     * @param momId        视频Id
     * @param iDuration    播放时长
     * @param materialId   素材id
     * @param materialType 素材类型
     */
    Observable<Integer> reportVideoPlay(int iDuration, long momId, String materialId, String materialType);

    /**
     * 上传视频分享记录
     *
     * @param mom_id   视频id
     * @param materialId   素材id
     * @param materialType 素材类型
     * @param channel 分享的渠道
     */
    Observable<Integer> reportVideoShare(long mom_id, String materialId, String materialType, String channel);
}
