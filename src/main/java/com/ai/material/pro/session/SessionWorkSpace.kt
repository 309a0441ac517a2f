/*
 * Lays out the files of one edit session on disk: a root folder from the input path, a pro
 * subfolder where effect packages are unpacked, and a segment_cache folder in the video editor's
 * shared temp cache. Construction creates any missing folder. Effects are unzipped into unique
 * subfolders, their paths can be turned into paths relative to the effect root and back again, and
 * fixed config file names are resolved under the root.
 */
package com.ai.material.pro.session

import com.ai.material.pro.bean.EffectItem
import com.dralavo.commonutil.util.FileHashUtil
import com.dralavo.commonutil.util.FileUtils
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import tv.athena.util.RuntimeInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class SessionWorkSpace(inputResourcePath: String) {

    var rootDir: File
        private set

    var effectRootDir: File
        private set

    var segmentCacheDir: File
        private set

    init {
        rootDir = File(inputResourcePath)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        // effect dir
        effectRootDir = File(rootDir, "pro")
        if (!effectRootDir.exists()) {
            effectRootDir.mkdirs()
        }

        val cache = VeServices.getInstance().cache
        val cacheDir = cache.tempCacheDir
        // Unlike the effect folder, this cache lives outside rootDir, and removeAllSegmentCache
        // deletes the folder itself without recreating it.
        segmentCacheDir = File(cacheDir, "segment_cache")
        if (!segmentCacheDir.exists()) {
            segmentCacheDir.mkdirs()
        }
    }

    fun removeAllSegmentCache() {
        segmentCacheDir.deleteRecursively()
    }

    companion object {
      const val DEFAULT_EFFECT = "default_effect.zip"
    }

    private val effectDirGenerator = AtomicInteger(0)
    /**
     * The folder listing is taken once, then the per-instance counter is bumped until the name is
     * absent from it. Example: id 12 with 12_1 already present tries 12_1, then returns 12_2.
     */
    private fun generateEffectDir(item:EffectItem): File {
        val effectDirList = effectRootDir.list()
        while (true) {
            val effectDirName = "${item.id}_${effectDirGenerator.incrementAndGet()}"
            if (effectDirList.isNullOrEmpty()) {
                return File(effectRootDir, effectDirName)
            }
            if (!effectDirList.contains(effectDirName)) {
                return File(effectRootDir, effectDirName)
            }
        }
    }

    @Throws(IOException::class)
    fun addEffectPacket(effectItem: EffectItem): File {
        val outputDir = generateEffectDir(effectItem)
        outputDir.mkdirs()
        // Id 0 unpacks the bundled default zip from assets. Any other id requires effectZipPath,
        // and the !! throws if it is null.
        if (effectItem.id == 0) {
            //默认特效
            val appContext = RuntimeInfo.getAppContext()
            FileUtils.unzipAsset(appContext, "default_effect.zip", outputDir.absolutePath)
        }else{
            val zipIns = File(effectItem.effectZipPath!!)
            val unzipRet = FileUtils.unzip(
                zipIns.path,
                outputDir.absolutePath
            )
            // An unzip result of 0 counts as failure: the source zip is deleted and an IOException
            // is thrown to the caller.
            if (0 == unzipRet) {
                if (zipIns.exists()) {
                    zipIns.delete()
                }
                throw IOException()
            }
        }
        return outputDir
    }

    fun removeEffectPacket(effectDir: String?) {
        if (effectDir != null) {
            FileUtils.deleteDir(File(effectDir))
        }
    }

    fun removeAllEffect() {
        effectRootDir.deleteRecursively()
        effectRootDir.mkdirs()
    }

    /**
     * Example: with effect root /r/pro, /r/pro/12_2 becomes /12_2, and getEffectAbsolutePath drops
     * that leading slash to rebuild /r/pro/12_2.
     */
    fun getEffectRelativePath(effectDir: String?): String? {
        return effectDir?.replace(effectRootDir.absolutePath, "")
    }

    fun getEffectAbsolutePath(effectDir: String?): File? {
        return if (effectDir == null) {
            null
        } else {
            if (effectDir.startsWith("/")) {
                val effectDirFixed = effectDir.substring(1)
                File(effectRootDir, effectDirFixed)
            } else {
                File(effectRootDir, effectDir)
            }
        }
    }

    fun getImageAbsolutePath(effectPath: String?, inputBeanList: List<InputBean>?): String? {
        if (effectPath == null) {
            return null
        }
        val effectDir = File(effectPath)
        // With no inputs the effect's default.png is used. Otherwise only the first input is
        // checked, and its path is returned only for the image-like types listed, else null.
        return if (inputBeanList.isNullOrEmpty()) {
            File(effectDir, "default.png").absolutePath
        } else {
            val inputBean = inputBeanList[0]
            if (when (inputBean.type) {
                    "image",
                    "segmentimage",
                    "headsegmentimage",
                    "catdogsegment" -> true
                    else -> false
                }
            ) {
                return File(effectDir, inputBean.path).absolutePath
            }
            return null
        }
    }

    // Cache file name is keyed by the input file's path and modification time
    fun getSegmentCacheFile(type: String, inputFile: File): File {
        // Example: type segmentimage gives segmentimage_<hash>.png. Touching the input changes
        // lastModified and so the name, leaving the old file in place until the cache is removed.
        val fileName = type + "_" + FileHashUtil.hash(inputFile.absolutePath + "_" + inputFile.lastModified()) + ".png"
        return File(segmentCacheDir, fileName)
    }

    fun getCustomEffectsConfigFile(): File {
        return File(rootDir, "customeffects.conf")
    }

    fun getSkyInputConfigFile(): File {
        return File(rootDir, "skyinput0.conf")
    }

    fun getSkyTimelineJsonFile(): File {
        return File(rootDir, "timeline0.sky")
    }
}
