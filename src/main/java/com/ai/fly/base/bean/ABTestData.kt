/*
 * Holds the A/B experiment group values that Gson fills from the JSON keys named in each
 * @SerializedName, one Int per experiment. @Keep stops shrinking from renaming or removing the
 * class, so those key mappings still resolve. Every constructor parameter has a default, so Kotlin
 * also emits a no-argument constructor, and keys missing from the JSON keep their defaults: 0 for
 * every flag except indianCalendarTest, which starts at 1. Equality and hashing cover all fifteen
 * fields, while the text form shows only six.
 */
package com.ai.fly.base.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ABTestData(
    @SerializedName("post_moment")
    var postMoment: Int = 0,
    @SerializedName("video_wallpapper")
    var videoWallpaper: Int = 0,
    @SerializedName("material_list")
    var materialList: Int = 0,
    @SerializedName("is_new_user")
    var isNewUser: Int = 0,
    @SerializedName("ad_test")
    var adTest: Int = 0,
    @SerializedName("input_bean_ad_test") // 弹窗广告
    var inputBeanAdTest: Int = 0,
    @SerializedName("content_share_test") // 视频流弹窗AB实验
    var videoFlowTest: Int = 0,
    @SerializedName("india_clock_abtest") // 印度日历AB实验
    var indianCalendarTest: Int = 1,
    @SerializedName("user_undertake_abtest") // 用户承接率实验
    var userUndertakeTest: Int = 0,
    @SerializedName("gp_ui_abtest") // 素材锁定实验
    var materialSubLock: Int = 0,
    @SerializedName("home_page_abtest")
    var noizzHomeTest: Int = 0,
    @SerializedName("material_hot")
    var materialHot: Int = 0,
    @SerializedName("inspire_ad_test") // inspire AB实验
    var inspireAdTest: Int = 0,
    @SerializedName("interstitial_test") // 插屏 AB实验
    var interstitialTest: Int = 0,
    @SerializedName("material_recomm_test") // 为你推荐 AB实验
    var materialRecommTest: Int = 0,
) {

    /**
     * Prints postMoment, videoWallpaper, materialList, isNewUser, adTest and userUndertakeTest
     * (labelled userUndertakeAbtest), so two instances that print the same can still differ in the
     * other nine fields.
     */
    override fun toString(): String {
        return "postMoment=$postMoment, videoWallpaper=$videoWallpaper, " +
                "materialList=$materialList, isNewUser=$isNewUser, adTest=$adTest" +
                ", userUndertakeAbtest=$userUndertakeTest"
    }

    /**
     * Compares all fifteen fields in declaration order and returns false at the first mismatch;
     * null or any other type also yields false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ABTestData) return false

        if (postMoment != other.postMoment) return false
        if (videoWallpaper != other.videoWallpaper) return false
        if (materialList != other.materialList) return false
        if (isNewUser != other.isNewUser) return false
        if (adTest != other.adTest) return false
        if (inputBeanAdTest != other.inputBeanAdTest) return false
        if (videoFlowTest != other.videoFlowTest) return false
        if (indianCalendarTest != other.indianCalendarTest) return false
        if (userUndertakeTest != other.userUndertakeTest) return false
        if (materialSubLock != other.materialSubLock) return false
        if (noizzHomeTest != other.noizzHomeTest) return false
        if (materialHot != other.materialHot) return false
        if (inspireAdTest != other.inspireAdTest) return false
        if (interstitialTest != other.interstitialTest) return false
        if (materialRecommTest != other.materialRecommTest) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the same fifteen fields that equals checks, using a multiplier of 31, so equal
        // objects hash equally. For example, with postMoment=1 and videoWallpaper=2, the second
        // step gives 31*1+2=33. Large values wrap on Int overflow.
        var result = postMoment
        result = 31 * result + videoWallpaper
        result = 31 * result + materialList
        result = 31 * result + isNewUser
        result = 31 * result + adTest
        result = 31 * result + inputBeanAdTest
        result = 31 * result + videoFlowTest
        result = 31 * result + indianCalendarTest
        result = 31 * result + userUndertakeTest
        result = 31 * result + materialSubLock
        result = 31 * result + noizzHomeTest
        result = 31 * result + materialHot
        result = 31 * result + inspireAdTest
        result = 31 * result + interstitialTest
        result = 31 * result + materialRecommTest
        return result
    }

}
