/*
 * Drives a local video edit export screen by downloading and unpacking a resource through
 * LocalVideoEditTasks. Progress, success, error and cancel states are published in exportStatus,
 * while make-log, detail, download and BI timing reports go out through MaterialEditService and
 * BiReporter. Share locking lives in shareLocked: checkShareLock or updateShareLock set it from a
 * per-material preference flag, and unlockShare clears it and writes that flag. startExport
 * ignores calls while an export is already running, and cancelExport marks the state cancelled
 * before cancelling the stored download call.
 */
package com.ai.fly.biz.material.edit

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import com.ai.fly.biz.material.ProgressListener
import com.ai.fly.biz.material.edit.localvideoedit.LocalVideoEditTasks
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.material.edit.MaterialEditService
import com.bi.basesdk.pojo.MaterialItem
import com.ai.fly.utils.DeviceUtils
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.arch.viewmodel.CancelableCall
import com.dralavo.commonutil.util.AppCacheFileUtil
import com.dralavo.commonutil.util.SpUtil
import com.dralavo.log.Logger
import com.dralavo.storage.downloader.DownloadProgress
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import bireport.BiReporter
import tv.athena.core.axis.Axis

class MaterialLocalVideoEditViewModel(application: Application) : BaseAndroidViewModel(application) {
    private val logTag = "MaterialLocalVideoEdit"
    val exportStatus = MutableLiveData<UiState>()

    //是否锁定分享ig等功能
    var shareLocked: Boolean = false
    /**
     * Resolved from Axis on the first read of materialService; the non-null assertion throws if no
     * implementation is registered.
     */
    private val serviceLazy: Lazy<MaterialEditService> = lazy {
        Axis.getService(MaterialEditService::class.java)!!
    }
    val materialService: MaterialEditService
        get() = serviceLazy.value

    fun reportMakeLogStart(materialId: String) {
        // Phase 0 of the make log marks a start, while reportMakeLogResult sends 1 or 2 for the
        // outcome; errors are only printed.
        newCall(materialService.reportMakeMaterialLog(materialId, 0)) { result ->
            result?.error?.let {
                it.printStackTrace()
            }
        }
    }

    fun reportMakeDetail(materialId: String, spendTime: Int) {
        // The third argument 0 marks an intermediate detail report, whereas reportMakeDetailEnd
        // sends 1 for the same material and time.
        newCall(materialService.reportMaterialMakeDetail(materialId, spendTime, 0)) { result ->
            result?.error?.printStackTrace()
            Logger.info(logTag, "reportMaterialMakeDetail ${if (result == null) null else result.data?.toString()}")
        }
    }

    fun reportMakeDetailEnd(materialId: String, spendTime: Int) {
        newCall(materialService.reportMaterialMakeDetail(materialId, spendTime, 1)) { result ->
            result?.error?.printStackTrace()
            Logger.info(logTag, "reportCancelExport ${if (result == null) null else result.data?.toString()}")
        }
    }

    fun reportSourceDownload(biId: String, status: Int, spendSecs: Int, spendMs: Long, url: String, extra: String?) {
        newCall(materialService.reportSourceDownload(biId, status, spendSecs, spendMs, url, extra)) { result ->
            result?.error?.printStackTrace()
            Logger.info(logTag, "reportSourceDownload ${if (result == null) null else result.data?.toString()}")
        }
    }

    fun reportExportSpendTime(startTime: Long, materialId: String?, sdkEngine: Int) {
        // A null materialId skips every report, including the success make log and the detail
        // report chained below.
        materialId ?: return
        // startTime must come from SystemClock.elapsedRealtime for this difference to be a real
        // span; it is sent in whole seconds, e.g. 4750 ms becomes 4.
        val dur = SystemClock.elapsedRealtime() - startTime
        val map = HashMap<String, String>()
        map["material_id"] = materialId
        map["device_model"] = DeviceUtils.getDeviceModel()
        map["spend_time"] = (dur / 1000L).toString()
        map["sdkEngine"] = sdkEngine.toString()
        BiReporter.getInstance().onEvent("MaterialLocalVideoExportSpendTime", "content", map)

        reportMakeLogResult(materialId, true)
        reportMakeDetail(materialId, (dur / 1000L).toInt())
    }

    fun reportMakeLogResult(materialId: String, success: Boolean) {
        // 1 marks success and 2 failure, distinct from the 0 sent by reportMakeLogStart.
        val result = if (success) 1 else 2
        newCall(materialService.reportMakeMaterialLog(materialId, result)) { result ->
            result?.error?.let {
                it.printStackTrace()
            }
        }
    }
    /**
     * Records a failed make result for the material, then sends a save-failed BI event tagged as
     * coming from material_edit.
     */
    fun reportSaveFailed(item: MaterialItem) {
        reportMakeLogResult(item.biId, false)
        val map = HashMap<String, String>()
        map["material_id"] = item.biId
        map["material_name"] = item.biName
        map["from"] = "material_edit"
        map["sdkEngine"] = "${item.sdkEngine}"
        BiReporter.getInstance().onEvent("MaterialLocalVideoSaveFailed", "", map)
    }

    fun unlockShare(materialItem: MaterialItem) {
        // Clears the lock in memory on the io thread and persists the unlock under the same key
        // that updateShareLock reads, so the material stays unlocked later; onErrorReturn swallows
        // any error.
        Observable.fromCallable<Unit> {
            shareLocked = false
            SpUtil.putBoolean("material_share_unlock3_" + materialItem.biId, true)
        }.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .onErrorReturn { }
                .subscribe()
    }

    fun canShareToWhatsApp(): Boolean {
        // Returns false when the package named below is not installed, because the lookup throws
        // and is caught; otherwise the result is just the current shareLocked value.
        val packageManager = getApplication<Application>().getPackageManager()
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo("com.whatsapp", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        if (packageInfo == null) {
            return false
        }
        return shareLocked
    }

    /**
     * 检测分享功能是否锁定
     */
    fun checkShareLock(materialItem: MaterialItem) {
        Observable.fromCallable<Unit> {
            updateShareLock(materialItem)
        }.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .onErrorReturn { }
                .subscribe()
    }

    fun updateShareLock(item: MaterialItem) {
        // Only materials with biRequired equal to 2 change the lock: they are locked unless an
        // unlock flag was stored for their biId, and for any other value shareLocked keeps what it
        // held.
        if (item.biRequired == 2) {
            shareLocked = SpUtil.getBoolean("material_share_unlock3_" + item.biId, false) == false
        }
    }

    /**
     * Holds the call from the latest startExport so that cancelExport can stop it.
     */
    private var downloadTask: CancelableCall? = null

    /**
     * 资源文件夹哈希值，目录不存在时为0
     */
    fun computeResourceHash(): Long {
        val dir = AppCacheFileUtil.getCacheDir("localVideoEdit")
        var hashCode: Long = 0
        if (dir != null) {
            if (!dir.exists() || dir.isFile) {
                return hashCode
            }
            val rootFiles = dir.listFiles()
            if (rootFiles != null && rootFiles.isNotEmpty()) {
                // Adds, for each top-level entry, the bitwise and of its name hash with its length
                // cut to Int; e.g. a name hash of 12 and a length of 10 add 8. Subdirectories are
                // not entered.
                for (item in rootFiles) {
                    hashCode += (item.name.hashCode() and item.length().toInt()).toLong()
                }
                Logger.info(logTag, "Resource %s HashCode: %d", dir.name, hashCode)
            }
        }
        return hashCode
    }

    fun cancelExport() {
        exportStatus.value = UiState.CANCEL
        downloadTask?.cancel()
    }


    fun startExport(count: Int, lastProgress: Int, url: String?, savePath: String?, outDir: String?) {
        // Status 1 or 3 means an export is already running (this method sets 3 just below), so a
        // second call is ignored until the state moves on.
        if (exportStatus.value != null && (exportStatus.value?.status == 1 || exportStatus.value?.status == 3)) {
            return
        }
        val time = SystemClock.elapsedRealtime()
        exportStatus.value = UiState(3, "", 0, count, lastProgress)

        downloadTask = newCall(LocalVideoEditTasks.download(url, savePath, outDir, object : ProgressListener<DownloadProgress<*>> {
            override fun onLoading(data: Any?, status: DownloadProgress<*>?) {
                status?.let {
                    // Progress is the downloaded fraction, e.g. 512 of 2048 bytes gives 0.25.
                    exportStatus.value = UiState.progress(it.downloaded.toFloat() * 1f / it.total.toFloat())
                }
            }
        })) { data ->
            val dur = SystemClock.elapsedRealtime() - time
            data.error?.let {
                // Elapsed time goes out in whole seconds, together with the caller's count and
                // lastProgress unchanged.
                exportStatus.value = UiState.error(it, dur / 1000L, count, lastProgress)
            } ?: let {
                exportStatus.value = UiState.success("downloadResAndUnZip success", dur / 1000L, count, lastProgress)
            }
        }
    }
}
