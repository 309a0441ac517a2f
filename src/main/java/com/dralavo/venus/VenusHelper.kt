/*
 * Supports on-device model resources: it converts between VenusModelBean and its stored
 * VenusModelEntity, builds local paths for extracted model files and downloaded zips, checks
 * whether a model is downloaded and whether its extracted files match its fileList, and sends BI
 * reports about loading and config updates. Two report switches come from remote config:
 * registerConfigCallbacks installs callbacks that copy each config boolean into SpUtil storage and
 * then remove themselves. The update-config report methods read those stored flags. Extracted
 * models live at resourceDir/venusType/venusVersion and archives at zipDir/venusType/zipFileName.
 */
package com.dralavo.venus

import android.content.Context
import androidx.annotation.Keep
import com.ai.fly.utils.DeviceUtils
import com.google.gson.reflect.TypeToken
import com.dralavo.commonutil.util.SpUtil
import com.dralavo.config.ConfigManager
import com.dralavo.config.callback.ConfigChangeCallback
import com.dralavo.log.Logger
import com.dralavo.venus.db.VenusModelEntity
import com.yy.mobile.util.NetworkUtils
import bireport.BiReporter
import model.VenusModelBean
import json.JsonUtils
import tv.athena.util.RuntimeInfo
import java.io.File

internal object VenusHelper {

    private const val KEY_REPORT_UPDATE_CONFIG = "report_update_config"
    private const val KEY_REPORT_CONFIG_FAIL = "report_config_fail"

    /**
     * <venusType, version>
     */
    val versionMap
        get() = defaultVersions

    /**
     * Default version per model type. versionMap is a getter, so being declared above this
     * initializer doesn't make it read null, and it hands out this same mutable map, so changes
     * made through it show in later reads.
     */
    private val defaultVersions = hashMapOf<String, String>(
            "segment" to "2.0" ,
            "venus" to "1.0",
            "clothes" to "1.0",
            "head" to "1.0",
            "sky" to "1.0",
            "hair" to "1.0",
            "segmentVideo" to "1.0",
            "catDog" to "1.0",
            "comic" to "1.0",
            "cartoon" to "1.0"
    )

    /**
     * On a reportVenusUpdateConfig change, reads the boolean (false if absent), persists it, then
     * unregisters itself so later changes are not stored.
     */
    class VenusUpdateConfigCallback : ConfigChangeCallback {
        override fun keyChanged(value: String) {
            val needReportUpdateConfig = ConfigManager.getBoolean("reportVenusUpdateConfig", false)
            Logger.info("NeedReportUpdateConfig $needReportUpdateConfig")
            setReportUpdateConfig(needReportUpdateConfig)
            ConfigManager.removeCallback("reportVenusUpdateConfig", this)
        }

    }

    /**
     * Same one-shot pattern as VenusUpdateConfigCallback, for the failure-report switch.
     */
    class UpdateConfigFailCallback : ConfigChangeCallback {
        override fun keyChanged(value: String) {
            val needReportConfigFail = ConfigManager.getBoolean("reportUpdateConfigFail", false)
            Logger.info("NeedReportConfigFail $needReportConfigFail")
            setReportConfigFail(needReportConfigFail)
            ConfigManager.removeCallback("reportUpdateConfigFail", this)
        }
    }

    /**
     * Until a callback fires, the report methods use the last stored flag, which defaults to
     * false.
     */
    fun registerConfigCallbacks() {
        ConfigManager.addCallback("reportVenusUpdateConfig", VenusUpdateConfigCallback())
        ConfigManager.addCallback("reportUpdateConfigFail", UpdateConfigFailCallback())
    }

    fun setReportConfigFail(value: Boolean) {
        SpUtil.putBoolean(KEY_REPORT_CONFIG_FAIL, value)
    }

    val isReportConfigFail: Boolean
        get() = SpUtil.getBoolean(KEY_REPORT_CONFIG_FAIL, false)

    fun setReportUpdateConfig(value: Boolean) {
        SpUtil.putBoolean(KEY_REPORT_UPDATE_CONFIG, value)
    }

    val isReportUpdateConfig: Boolean
        get() = SpUtil.getBoolean(KEY_REPORT_UPDATE_CONFIG, false)

    /**
     * fileList is stored as a JSON string in the entity, which toBean parses back.
     */
    @Keep
    @JvmStatic
    fun toRecord(bean: VenusModelBean): VenusModelEntity {
        return VenusModelEntity(bean.venusType, bean.venusName, bean.zipFileName, bean.venusVersion, JsonUtils.toJson(bean.fileList))
    }

    @Keep
    @JvmStatic
    fun toBean(record: VenusModelEntity): VenusModelBean {
        // A null filesStr is read as an empty JSON array, giving an empty fileList.
        val filesJson = record.filesStr ?: "[]"
        // The TypeToken carries the List<String> element type for parsing; the !! throws if
        // parsing returns null.
        val fileList = JsonUtils.fromJson<List<String>>(filesJson, object : TypeToken<List<String>>() {}.type)!!
        return VenusModelBean(fileList, record.venusType, record.venusName, record.zipFileName, record.venusVersion)
    }

    /**
     * 根据模型类型和版本获取完整模型目录
     *
     * @return 完整模型目录
     */
    @Keep
    @JvmStatic
    fun getModelDir(context: Context, bean: VenusModelBean): String {
        // For type segment and version 2.0 this gives <filesDir>/venusResource/segment/2.0; only
        // the venusResource base folder is created here.
        return "${getResourceDir(context)}${File.separator}${bean.venusType}${File.separator}${bean.venusVersion}"
    }

    @Keep
    @JvmStatic
    fun getFileNameFromDir(venusFileDir: String): String {
        // indexOfLast gives -1 when there is no separator, so +1 returns the whole string: "a/b/c"
        // gives "c", "abc" gives "abc", and a trailing separator gives "".
        val index: Int = venusFileDir.indexOfLast { it.toString() == File.separator } + 1
        return venusFileDir.substring(index)
    }

    @Keep
    @JvmStatic
    fun getZipModelDir(context: Context, bean: VenusModelBean): String {
        // Uses app-specific external storage when available, else filesDir/venusZip (created if
        // missing); the type subfolder is not created.
        val zipDir = getExternalZipDir(context)
                ?: File(context.filesDir, "venusZip").also { if (!it.exists()) it.mkdirs() }.toString()
        return "$zipDir${File.separator}${bean.venusType}${File.separator}${bean.zipFileName}"
    }

    @Keep
    @JvmStatic
    fun getResourceDir(context: Context): String {
        val parent = context.filesDir
        return File("$parent${File.separator}venusResource").also { if (!it.exists()) it.mkdirs() }.toString()
    }

    @Keep
    @JvmStatic
    fun getExternalZipDir(context: Context): String? {
        // getExternalFilesDir returns null when external storage is unavailable, which
        // getZipModelDir uses to fall back to internal storage.
        return context.getExternalFilesDir("venusZip")?.apply {
            if (!exists()) {
                mkdirs()
            }
        }?.toString()
    }

    @Keep
    @JvmStatic
    fun getFileNameFromZipPath(zipFilePath: String): String {
        val index: Int = zipFilePath.indexOfLast { it.toString() == File.separator } + 1
        return zipFilePath.substring(index)
    }

    @Keep
    @JvmStatic
    fun isModelDownloaded(context: Context, bean: VenusModelBean): Boolean {
        // Checks only that the zip path exists, not its size or contents.
        val localZipDir = getZipModelDir(context, bean)
        return File(localZipDir).exists()
    }

    @Keep
    @JvmStatic
    fun isModelFilesValid(context: Context, bean: VenusModelBean): Boolean {
        val modelDir = getModelDir(context, bean)
        if (!File(modelDir).exists()) {
            return false
        }

        // Every entry counts, subfolders included, so any extra file fails; duplicate names in
        // fileList also fail, since the folder cannot hold two.
        if (File(modelDir).listFiles().size != bean.fileList.size) {
            Logger.warn("VenusResourceServiceImpl", "压缩包的文件个数和配置的维纳斯fileList文件个数不一致")
            return false
        }

        // forEach is inline, so this return exits isModelFilesValid at the first missing file.
        bean.fileList.forEach {
            if (!File(modelDir, it).exists()) return false
        }

        return true
    }

    /**
     * Sends a LoadVenusResourceFail event. reportLoadSuccess builds the same map without
     * result_msg.
     */
    @Keep
    @JvmStatic
    fun reportLoadFail(loadTime: Long, venusType: String, venusVersion: String, reason: String?) {
        val content = HashMap<String, String>()
        content["venusType"] = venusType
        content["venusVersion"] = venusVersion
        content["device_network"] = NetworkUtils.getNetworkName(RuntimeInfo.sAppContext)
        content["device_model"] = DeviceUtils.getDeviceModel()
        // Divides by 1000 as a float: 2500 gives "2.5".
        content["spend_time"] = (loadTime / 1000F).toString()
        // A null reason is sent as the text "null".
        content["result_msg"] = "${reason ?: "null"}"
        BiReporter.getInstance().report("LoadVenusResourceFail", "content", content)
    }

    @Keep
    @JvmStatic
    fun reportLoadSuccess(loadTime: Long, venusType: String, venusVersion: String) {
        val content = HashMap<String, String>()
        content["venusType"] = venusType
        content["venusVersion"] = venusVersion
        content["device_network"] = NetworkUtils.getNetworkName(RuntimeInfo.sAppContext)
        content["device_model"] = DeviceUtils.getDeviceModel()
        content["spend_time"] = (loadTime / 1000F).toString()
        BiReporter.getInstance().report("LoadVenusResourceSuccess", "content", content)
    }

    @Keep
    @JvmStatic
    fun reportUpdateConfigFail(loadTime: Long, venusResVersion: String, reason: String?) {
        // Reports only when the stored flag is on and the network is available; the network name
        // is read before the availability check.
        if (isReportConfigFail) {
            val content = HashMap<String, String>()
            val networkName = NetworkUtils.getNetworkName(RuntimeInfo.sAppContext)
            if (!NetworkUtils.isNetworkAvailable(RuntimeInfo.sAppContext)) return
            content["device_network"] = networkName
            content["venusResVersion"] = venusResVersion
            content["device_model"] = DeviceUtils.getDeviceModel()
            content["spend_time"] = (loadTime / 1000F).toString()
            content["result_msg"] = "${reason ?: "null"}"
            BiReporter.getInstance().report("UpdateConfigFail", "content", content)
        }
    }

    @Keep
    @JvmStatic
    fun reportUpdateConfigSuccess(loadTime: Long, venusResVersion: String) {
        // Reports only when the stored flag set by VenusUpdateConfigCallback is on; unlike the
        // failure report, it has no network check.
        if (isReportUpdateConfig) {
            Logger.info("reportUpdateConfigSuccess done")
            val content = HashMap<String, String>()
            content["device_network"] = NetworkUtils.getNetworkName(RuntimeInfo.sAppContext)
            content["venusResVersion"] = venusResVersion
            content["device_model"] = DeviceUtils.getDeviceModel()
            content["spend_time"] = (loadTime / 1000F).toString()
            BiReporter.getInstance().report("UpdateConfigSuccess", "content", content)
        }
    }

}
