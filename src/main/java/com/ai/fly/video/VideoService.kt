package com.ai.fly.video

import android.util.Pair
import androidx.fragment.app.Fragment
import com.dralavo.storage.upload.core.UploadResult
import com.ai.fly.base.wup.VF.PostMomentRsp
import com.dralavo.net.wup.converter.WupResponse
import io.reactivex.Observable
import videopost.PostVideoParams

/**
 * The video feed. Its status-list queries are on [VideoServiceImpl], where its callers find them.
 */
interface VideoService {
    /** The "me" tab of the home screen. */
    val videoHomeFragment: Fragment?

    /**
     * Uploads the video, then the cover: emits the share sent (0..1) as it goes and, last, the two
     * results (video, cover) with their URLs. Fails when an upload fails; a null cover is not uploaded.
     */
    fun uploadVideoAndCover(videoPath: String, coverPath: String?): Observable<Pair<Array<UploadResult>, Float>>

    /**
     * Uploads the video and its cover, then posts them as a moment; [progress] gets the upload's
     * share (0..1) as it goes.
     */
    fun postMoment(params: PostVideoParams, progress: (Float?) -> Unit): Observable<WupResponse<PostMomentRsp>>
}
