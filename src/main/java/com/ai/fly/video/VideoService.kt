package com.ai.fly.video

import android.util.Pair
import androidx.fragment.app.Fragment
import com.dralavo.storage.upload.core.UploadResult
import io.reactivex.Observable

/**
 * The video feed. Its status-list queries are on [VideoServiceImpl], where its callers find them;
 * the moment posting calls come with the screens that use them.
 */
interface VideoService {
    /** The "me" tab of the home screen. */
    val videoHomeFragment: Fragment?

    /**
     * Uploads the video, then the cover: emits the share sent (0..1) as it goes and, last, the two
     * results (video, cover) with their URLs. Fails when an upload fails; a null cover is not uploaded.
     */
    fun uploadVideoAndCover(videoPath: String, coverPath: String?): Observable<Pair<Array<UploadResult>, Float>>
}
