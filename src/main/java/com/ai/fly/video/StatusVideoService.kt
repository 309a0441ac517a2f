package com.ai.fly.video

import android.util.Pair
import io.reactivex.Observable
import status.StatusItem

/** The status videos kept on the device: synchronised from the server, downloaded, marked seen, deleted. */
interface StatusVideoService {
    fun clearNewFlag(momId: Long): Observable<Boolean>

    fun clearAllNewFlag(): Observable<Boolean>

    /** Downloads the video's file; the pair is (downloaded, local path). */
    fun download(momId: Long): Observable<Pair<Boolean, String?>>

    fun delete(momId: Long): Observable<Boolean>

    fun getVideoList(): Observable<List<StatusItem>>

    /** Adds the server's pinned status videos not kept yet, as new; emits true once they are saved. */
    fun synchronize(): Observable<Boolean>
}
