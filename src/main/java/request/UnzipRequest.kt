package request

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import model.VenusDownloadState
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Unpacks a model zip into venusFileDir (emptied first): emits state 4 (unzipping) at the given
 * progress, then state 6 at 1.0 when every entry is written. Errors go to onError.
 */
class UnzipRequest(
    private val zipFilePath: String,
    private val venusFileDir: String,
    private val venusType: String,
    private val url: String,
    private val progress: Float
) : ObservableOnSubscribe<VenusDownloadState> {

    override fun subscribe(emitter: ObservableEmitter<VenusDownloadState>) {
        emitter.onNext(VenusDownloadState(zipFilePath, venusFileDir, venusType, url, 4, progress))
        val dir = File(venusFileDir)
        dir.deleteRecursively()
        dir.mkdirs()
        val root = dir.canonicalPath + File.separator
        ZipInputStream(File(zipFilePath).inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = File(dir, entry.name)
                if (!out.canonicalPath.startsWith(root)) throw IOException("zip entry outside the folder: ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
        emitter.onNext(VenusDownloadState(zipFilePath, venusFileDir, venusType, url, 6, 1f))
        emitter.onComplete()
    }
}
