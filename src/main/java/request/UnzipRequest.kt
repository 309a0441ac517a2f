package request

import com.dralavo.commonutil.util.FileUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import model.VenusDownloadState
import java.io.File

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
        File(zipFilePath).inputStream().use { FileUtils.unzip(it, venusFileDir) }
        emitter.onNext(VenusDownloadState(zipFilePath, venusFileDir, venusType, url, 6, 1f))
        emitter.onComplete()
    }
}
