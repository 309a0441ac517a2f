package com.ai.fly.video

import android.util.Pair
import com.dralavo.storage.upload.core.UploadResult
import io.reactivex.Observable

/**
 * The video feed. Its status-list queries are on [VideoServiceImpl], where its callers find them;
 * the home fragment and the moment posting calls come with the screens that use them.
 */
interface VideoService {
    /**
     * Uploads the video, then the cover: emits the share sent (0..1) as it goes and, last, the two
     * results (video, cover) with their URLs. Fails when an upload fails; a null cover is not uploaded.
     */
    fun uploadVideoAndCover(videoPath: String, coverPath: String?): Observable<Pair<Array<UploadResult>, Float>>
}
