/*
 * Collects camera-recording statistics and sends them as analytics events through BiReporter.
 * collectRecordInfo takes one snapshot of the current settings from a RecordModel, the expression
 * service and the presenter's game component. It appends that snapshot to the shared static
 * recordInfo, whose lists and "_0"/"_1" strings grow with every call. sendRecordInfo passes the
 * accumulated data to recordInfo.send and resetRecordInfo to recordInfo.reset, and because
 * recordInfo is static its contents persist across calls until a reset. Each report method builds
 * a fresh string map and sends it under a fixed event name with "content" as the second argument;
 * every one except reportExpressionClick puts uid from getUid and country from getCountry.
 */
package com.bi.minivideo.main.camera.statistic;

import android.text.TextUtils;
import android.util.Log;

import com.ai.fly.base.service.CommonService;
import com.bi.minivideo.main.camera.record.capturebutton.ClickModel;
import com.bi.minivideo.main.camera.record.game.data.GameItem;
import com.bi.minivideo.main.camera.record.game.data.GroupExpandJson;
import com.bi.minivideo.main.camera.record.lua.game.LuaGameEvent;
import com.bi.minivideo.main.camera.record.model.RecordModel;
import com.bi.minivideo.main.expression.ExpressionInfo;
import com.bi.minivideo.main.expression.IExpressionCore;

import java.util.HashMap;

import bireport.BiReporter;
import tv.athena.core.axis.Axis;

/**
 * 数据统计
 */
public class RecordStatistic {
    /**
     * Single shared accumulator; the reference is final, so collectRecordInfo, send and reset
     * always act on the same object and nothing here synchronises access to it.
     */
    public static final RecordInfo recordInfo = new RecordInfo();
    public static LuaGameEvent.GameStatistic gameStatistic;

    /**
     * Returns 0L, so every report that carries a uid sends the string "0".
     */
    public static long getUid() {
        return 0L;
    }

    public static void onPageShown() {
    }

    public static void onRecordPrepare() {
    }

    public static void onModeChanged(int mode) {

    }

    public static void onPreviewSizeChanged(int width, int height) {
    }

    public static void onFilterChanged(int type, int filterId) {
    }

    public static void onCaptureProgress(int duration, int cameraType, long id, String filePath) {
    }

    public static void onRecordStart() {
    }

    public static void onRecordStop() {
    }

    public static void onMusicSelected(String musicId, String musicInfo) {

    }

    public static void onFilterSelected(String filterId, String filterName) {
    }

    public static void onEffectChanged(String effectInfo) {

    }

    public static void onEffectSelected(String typeId, String effectId, String effectName) {
    }

    public static void onExpressionSelected(String filterType, String expressionType, String faceId, String magicId) {

    }

    public static void onEditDone() {

    }

    public static void onGiveUpConfirmed(String extJson) {
    }

    public static void onDeleteConfirmed() {

    }

    public static void onFlashStateChanged(boolean open) {
    }

    public static void onSpeedSelected(String speed) {

    }

    public static void onTimeRangeChanged(int duration, int gradation1, int gradation2) {
    }

    public static void onBeautyLevelChanged(String ext) {
    }

    public static void onCountDownStart() {
    }

    public static void clearRecordInfo() {

    }

    public static void flushRecordInfo() {

    }

    public static void onCountDownSelected(String extJson) {
    }

    public static void onRecordRelease() {
    }

    /**
     * Appends one snapshot to recordInfo, and each call adds a list entry or an "_x" suffix, so
     * two calls with the flash on then off leave "_1_0" appended to flashStates. recordModel,
     * presenter and recordModel.mClickModel must be non-null, and the IExpressionCore service is
     * used without a null check, unlike the CommonService in getCountry.
     */
    public static void collectRecordInfo(RecordModel recordModel, com.bi.minivideo.main.camera.record.presenter.RecordPresenter presenter) {
        // A ready mode of 0 or below adds nothing; 3 is recorded as 1 and any other positive value
        // as 2, so mode 1 adds 2.
        if (recordModel.mCaptureReadyMode > 0) {
            //收集一下当前倒计时所处状态，状态累加
            if (recordModel.mCaptureReadyMode == 3) {
                recordInfo.captureReadyModes.add(1);
            } else {
                recordInfo.captureReadyModes.add(2);
            }
        }

        //收集单次录制时长类型
        recordInfo.captureTimeModes += (recordModel.mCountDownTime < recordModel.mCaptureMaxTimeMode ? "_1" : "_0");
        //收集闪光灯状态
        recordInfo.flashStates += (recordModel.isFlashOn ? "_1" : "_0");
        //收集摄像头状态
        if (1 == recordModel.isFacing) {
            recordInfo.facingModes.add(1);
        } else {
            recordInfo.facingModes.add(2);
        }
        // Uses the reverse numbering of facingModes just above: isFacing 1 appends "_2" here but
        // added 1 there, and any other value appends "_1" here versus 2 there.
        recordInfo.facingStates += (recordModel.isFacing == 1 ? "_2" : "_1");

        //收集参数是否选择了场景
        recordInfo.shadowStates += (recordModel.isShadow ? "_1" : "_0");
        //收集参数是否选择贴纸
        ExpressionInfo effectExpression =
                Axis.Companion.getService(IExpressionCore.class).getCurrentExpression(GroupExpandJson.ExpressionType.EFFECT);
        // An effect counts only when the expression, its mImgId and its mType are all non-null;
        // otherwise addFace is still called, with an empty string, rather than being skipped.
        if (effectExpression != null && effectExpression.mImgId != null && effectExpression.mType != null) {
            recordInfo.addFace(effectExpression.mImgId);
            Log.i("peter", "addface after==============" + effectExpression.mImgId + "  size==" + recordInfo.getFaceIds().size());
        } else {
            recordInfo.addFace("");
            Log.i("peter", "add null face after==============" + "  size==" + recordInfo.getFaceIds().size());
        }
        //收集参数是否选择了配乐滤镜
        ExpressionInfo musicMagicExpression =
                Axis.Companion.getService(IExpressionCore.class).getCurrentExpression(GroupExpandJson.ExpressionType.MUSIC_MAGIC);

        // Music-magic ids are deduplicated by the contains check, and nothing is added when no
        // music-magic expression is selected.
        if (musicMagicExpression != null && musicMagicExpression.mImgId != null && musicMagicExpression.mType != null) {
            if (!recordInfo.magicMusicIds.contains(musicMagicExpression.mImgId)) {
                recordInfo.magicMusicIds.add(musicMagicExpression.mImgId);
                // noFaceSelected is refreshed only when a new music-magic id is added, and it
                // reflects the face list as it stands after this call's addFace.
                recordInfo.noFaceSelected = recordInfo.getFaceIds().isEmpty();
            }
            Log.i("peter", "addMagicMusic after==============" + musicMagicExpression.mImgId + " size==" + recordInfo.magicMusicIds.size());
        }

        //音乐id统计
        if (recordModel.mMusicId > 0) {
            // Only a positive mMusicId updates these fields; zero or a negative id leaves the
            // values from an earlier call, and no branch here sets hasMusic back.
            recordInfo.musicId = String.valueOf(recordModel.mMusicId);
            recordInfo.hasMusic = "1";
        }

        //录制速度
        recordInfo.speeds.add(recordModel.mSpeed);

        //轻游戏
        if(null!= presenter.getGameComponent() && presenter.getGameComponent().getSelectedGame() != null  && presenter.getGameComponent().getSelectedGame().info != null && presenter.getGameComponent().getSelectedGame().info.id > 0){
            // A game is added only when the component, its selected game and its info all exist
            // and the id is positive.
            recordInfo.gameIds.add(presenter.getGameComponent().getSelectedGame().info.id);
        }
        //美颜参数写入固定值
        recordInfo.skinLevel = (100f);
        // Together with skinLevel just above, these are constants rather than values from
        // recordModel, so every call writes 100, 100, 0 and 0.
        recordInfo.smoothLevel = (100f);
        recordInfo.whitenLevel = (0f);
        recordInfo.ruddyLevel = (0f);

        //录制最大时长
        recordInfo.maxTimeMode = recordModel.mCaptureMaxTimeMode;

        //点击录制模式
        if (recordModel.mClickModel.equals(ClickModel.CLICK)) {             //点击
            // ClickModel.CLICK is recorded as 1 and any other click model as 2.
            recordInfo.clickModes.add(1);
        } else {
            recordInfo.clickModes.add(2);
        }
    }


    /**
     * 上报拍摄功能数据
     */
    public static void sendRecordInfo() {

        // Sends whatever has been collected; this method does not call reset, so clearing is left
        // to resetRecordInfo.
        recordInfo.send();
    }

    /**
     * 重置拍摄功能数据
     */
    public static void resetRecordInfo() {
        Log.i("peter", "resetRecodHiidoInfo");
        recordInfo.reset();
    }

    /**
     * Pattern shared by the argument-free report methods below: a new map holding uid and country,
     * sent under a fixed event name.
     */
    public static void reportAddMusicClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordAddMusicClick", "content", map);
    }


    public static void reportChangeMusicClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordChangeMusicClick", "content", map);
    }


    public static void reportCloseMusicClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordCloseMusicClick", "content", map);
    }


    public static void reportSettingClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());

        BiReporter.getInstance().reportEvent("recordSettingClick", "content", map);
    }

    public static void reportShowGiveUpClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());

        BiReporter.getInstance().reportEvent("recordShowGiveUpClick", "content", map);
    }


    public static void reportEditMusicClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordEditMusicClick", "content", map);
    }

    public static void reportSpeedClick(String isOn) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        // Only exactly "1" reports 开, while null, empty or any other value reports 关. The isEmpty
        // check comes first so a null isOn never reaches equals.
        map.put("isOn", !TextUtils.isEmpty(isOn) && isOn.equals("1") ? "开" : "关");
        BiReporter.getInstance().reportEvent("recordSpeedClick", "content", map);
    }

    public static void reportSpeedChange(String speed) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        // "2", "3", "4" and "5" map to 慢, 标准, 快 and 极快. Null, empty or any other value reports "极慢".
        map.put("speed", !TextUtils.isEmpty(speed) && speed.equals("2") ? "慢"
                : !TextUtils.isEmpty(speed) && speed.equals("3") ? "标准"
                : !TextUtils.isEmpty(speed) && speed.equals("4") ? "快"
                : !TextUtils.isEmpty(speed) && speed.equals("5") ? "极快" : "极慢");
        BiReporter.getInstance().reportEvent("recordSpeedChange", "content", map);
    }

    public static void reportBeautyClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordBeautyClick", "content", map);
    }

    public static void reportSwitchCamera() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordSwitchCamera", "content", map);
    }

    /**
     * Same on/off mapping as reportSpeedClick, sent under its own event name.
     */
    public static void reportSetBeautyClick(String isOn) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        map.put("isOn", !TextUtils.isEmpty(isOn) && isOn.equals("1") ? "开" : "关");
        BiReporter.getInstance().reportEvent("recordSetBeautyClick", "content", map);
    }

    public static void reportDoneToEdit(String duration, String recordExpressIds) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        // Null or empty arguments are sent as empty strings instead of null values.
        map.put("recordExpressIds", TextUtils.isEmpty(recordExpressIds) ? "" : recordExpressIds);
        map.put("duration", TextUtils.isEmpty(duration) ? "" : duration);
        BiReporter.getInstance().reportEvent("recordDoneToEdit", "content", map);
    }

    public static void reportStartCaptureClick(String captureClickType, String recordExpressId, String effectId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        // Unlike startType, the emoji and filter ids are put as given, so a null argument becomes
        // a null map value.
        map.put("emojiId", recordExpressId);
        map.put("filterId", effectId);
        // Only "2" yields longPress; null, empty or any other type is reported as click.
        map.put("startType", !TextUtils.isEmpty(captureClickType) && captureClickType.equals("2") ? "longPress" : "click");
        BiReporter.getInstance().reportEvent("recordStartCaptureClick", "content", map);
    }

    public static void reportSetCountDownClick(String countDownTime) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        // "1" maps to 3s and "2" to 6s, while null, empty or anything else maps to 关.
        map.put("countDownTime", !TextUtils.isEmpty(countDownTime) && countDownTime.equals("1") ? "3s"
                : !TextUtils.isEmpty(countDownTime) && countDownTime.equals("2") ? "6s" : "关");
        BiReporter.getInstance().reportEvent("recordSetCountDownClick", "content", map);
    }

    public static void reportPauseCaptureClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordPauseCaptureClick", "content", map);
    }

    public static void reportDelClipVideoClick(String duration) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        // duration goes in unchanged, so a null argument puts a null value, unlike
        // reportDoneToEdit.
        map.put("duration", duration);
        BiReporter.getInstance().reportEvent("recordDelClipVideoClick", "content", map);
    }


    public static void reportCloseClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordCloseClick", "content", map);
    }

    public static void reportExpressionClick(int typeId, GameItem item) {
        // A null item sends nothing. This event carries typeId, the item id and its name but no
        // uid or country, and an item without a game bean is reported as "none name".
        if(null!= item){
            HashMap<String, String> map = new HashMap<>();
            map.put("typeId", String.valueOf(typeId));
            map.put("effectId", String.valueOf(item.id));
            map.put("effectName", item.getGameBean() == null ? "none name" : item.getGameBean().name);
            BiReporter.getInstance().reportEvent("recordExpressionClick", "content", map);
        }

    }

    public static void reportEffectTypeClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordEffectTypeClick", "content", map);
    }

    public static void reportMagicMusicTypeClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordMagicMusicTypeClick", "content", map);
    }

    public static void reportExpressBtnClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("expressBtnClick", "content", map);
    }


    public static void reportGiveUpClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordGiveUpClick", "content", map);
    }

    public static void reportFlashBtnExpose() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordFlashBtnExpose", "content", map);
    }

    public static void reportFlashBtnClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("recordFlashBtnClick", "content", map);
    }

    public static String getCountry() {
        CommonService commonService = Axis.Companion.getService(CommonService.class);
        // Falls back to an empty string when no CommonService is registered, so a missing service
        // never puts a null country.
        return commonService != null ? commonService.getCountry() : "";
    }

    public static void reportLocalVideoEntryClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + getUid());
        map.put("country", getCountry());
        BiReporter.getInstance().reportEvent("localVideoEntryClick", "content", map);
    }

}
