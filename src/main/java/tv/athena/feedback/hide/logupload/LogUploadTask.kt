/*
 * Turns one feedback into a single zip in the app cache, hands it to the file upload service and
 * relays the outcome to the feedback's status listener. execute runs pack first; a packing error
 * ends with a collect-log failure, while a missing upload service or a failed upload reports an
 * upload failure. After packing, the zip is deleted on success and on each failure path, but kept
 * while progress results arrive.
 */
package tv.athena.feedback.hide.logupload

import com.ai.fly.base.service.FileUploadService
import com.dralavo.log.Logger
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.FeedbackData.FeedbackStatusListener.FailReason
import tv.athena.util.RuntimeInfo
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs one feedback (its text, the log files, the custom files and the chosen images) into a
 * zip and uploads it, reporting progress, failure and completion to the data's status listener.
 */
class LogUploadTask(private val feedbackData: FeedbackData) {
    private val tag = "LogUploadTask"

    fun execute() {
        // The listener may be null; each report below is then skipped.
        val listener = feedbackData.statusListener
        val zip = try {
            pack()
        } catch (e: Exception) {
            Logger.error(tag, "pack feedback failed", e)
            listener?.onFail(FailReason.CollectLogFail)
            return
        }
        val uploader = Axis.getService(FileUploadService::class.java)
        if (uploader == null) {
            zip.delete()
            listener?.onFail(FailReason.UploadFail)
            return
        }
        // Each emitted result is checked in this order: success, then an error message, then
        // progress; a result that matches none of these is ignored.
        uploader.uploadFileWithProgress(zip.absolutePath).subscribe({ result ->
            when {
                result.isSuccess -> {
                    zip.delete()
                    listener?.onComplete()
                }
                result.errorMessage != null -> {
                    Logger.warn(tag, "upload feedback failed: ${result.errorMessage}")
                    zip.delete()
                    listener?.onFail(FailReason.UploadFail)
                }
                // Progress is scaled to a percentage: 512 of 2048 gives 25. A total of 0 is
                // skipped, so there is no division by zero.
                result.total > 0 -> listener?.onProgress((result.progress * 100 / result.total).toInt())
            }
        }, { e ->
            Logger.error(tag, "upload feedback failed", e)
            zip.delete()
            listener?.onFail(FailReason.UploadFail)
        })
    }

    private fun pack(): File {
        // Zips go in cacheDir/feedback; the millisecond time stamp in the name keeps packs made at
        // different times apart.
        val dir = File(RuntimeInfo.sAppContext.cacheDir, "feedback")
        dir.mkdirs()
        val zip = File(dir, "feedback_${System.currentTimeMillis()}.zip")
        // Log, custom and image files are merged, and any entry that is not an existing regular
        // file is dropped, so a missing file does not fail the pack.
        val files = (feedbackData.logFiles.orEmpty() + feedbackData.customFiles.orEmpty() +
                feedbackData.imagePaths.orEmpty().map { File(it) }).filter { it.isFile }
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("feedback.txt"))
            // Encoded as UTF-8, Kotlin's default for toByteArray.
            out.write(describe().toByteArray())
            out.closeEntry()
            files.forEachIndexed { i, file ->
                out.putNextEntry(ZipEntry("$i-${file.name}"))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }

    /**
     * One key: value line per field; a null value leaves nothing after the colon, as in "contact:
     * ".
     */
    private fun describe(): String = with(feedbackData) {
        listOf(
            "appId" to appId, "uid" to uid, "title" to title, "category" to category,
            "userName" to userName, "contact" to contact, "reportId" to reportId,
            "feedbackMsg" to feedbackMsg, "extraInfo" to extraInfo
        ).joinToString("\n") { "${it.first}: ${it.second ?: ""}" }
    }
}
