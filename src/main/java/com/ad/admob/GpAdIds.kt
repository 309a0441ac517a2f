/*
 * Holds ad unit ID strings, one property per placement, filled from a JSON object whose keys match
 * the @SerializedName values. Most properties are nullable String, so a key missing from the JSON
 * can leave its property null. homeMaterialFlowAdList is the only one that holds a list of IDs.
 * Because it is a data class of var properties, equals, hashCode and copy cover every constructor
 * property, and any holder can change any ID after parsing.
 */
package com.ad.admob

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GpAdIds(
    // 插屏广告ID
    @SerializedName("materialInterstitialAdIdV2")
    var materialInterstitialAdIdV2: String?,

    // 激励广告ID
    @SerializedName("materialRewardedAdIdV2")
    var materialRewardedAdIdV2: String?,

    // 插屏广告ID
    @SerializedName("materialInterstitialAdId")
    var materialInterstitialAdId: String?,

    // 激励广告ID
    @SerializedName("materialRewardedAdId")
    var materialRewardedAdId: String?,
    @SerializedName("mediaPickerAdId")
    var mediaPickerAdId: String?,
    @SerializedName("musicSelectAdId")
    var musicSelectAdId: String?,
    @SerializedName("searchBannerAdId")
    var searchBannerAdId: String?,
    @SerializedName("materialEditDownloadAdId")
    var materialEditDownloadAdId: String?,

    @SerializedName("materialEditCompositeAdId")
    var materialEditCompositeAdId: String?,
    @SerializedName("materialEditBottomAdId")
    var materialEditBottomAdId: String,

    @SerializedName("materialEditBottomBannerAdId")
    var materialEditBottomBannerAdId: String,

    @SerializedName("videoPreviewDownloadAdId")
    var videoPreviewDownloadAdId: String?,

    /**
     * App关闭对话框广告ID
     */
    @SerializedName("appExitDialogAdId")
    var appExitDialogAdId: String?,

    @SerializedName("homeMaterialFlowAdId")
    var homeMaterialFlowAdId: String?,

    @SerializedName("homeMaterialFlowAdList")
    var homeMaterialFlowAdList: List<String>?,


    /**
     * 素材分类页下的流广告
     */
    @SerializedName("materialCategoryFlowAdId")
    var materialCategoryFlowAdId: String?,


    /**
     * 视频页广告 流广告
     */
    @SerializedName("videoFlowAdId")
    var videoFlowAdId: String?,


    /**
     * 开屏页广告id
     */
    @SerializedName("splashAdId")
    var splashAdId: String?,

    /**
     * 开屏页广告id
     */
    @SerializedName("splashAdId1")
    var splashAdId1: String?,
    @SerializedName("inputLockMoreAdId")
    var inputLockMoreAdId: String?,

    @SerializedName("pushInterstitialAdId")
    var pushInterstitialAdId: String?,

    @SerializedName("materialEditInterAdId")
    var materialEditInterAdId: String?,


    @SerializedName("resultPageBackInterAdId")
    var resultPageBackInterAdId: String?,

    @SerializedName("magicPictureSelectImageInterAdId")
    var magicPictureSelectImageInterAdId: String?,

    /**
     * 照片的解锁
     */
    @SerializedName("magicPictureLockRewardedAdId")
    var magicPictureLockRewardedAdId: String?,


    @SerializedName("materialEditRewardAdId")
    var materialEditRewardAdId: String?,

    @SerializedName("appOpenAdId")
    var appOpenAdId: String?,


    ) {


    // The three keys are compile-time constants, so their string values are copied into each place
    // that uses them.
    companion object {
        const val GpAdIdsKey = "gpAdmobIds"
        const val FbAdIdsKey = "fbAdmobIds"
        const val TopOnAdIdsKey = "toponAdIds"
    }

}
