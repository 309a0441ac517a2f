/*
 * Checks that the cover, result video and package files exist, uploads them one after another
 * through FileUploadService, then posts their URLs with the param's fields to the PHP route.
 * Failures arrive as a ProMaterialUploadResult, not as an error. Each upload has its own negative
 * code, a missing file gives -55, any other failure gives -44, a negative server code is passed
 * through, and success gives 1 with the new id.
 */
package com.ai.material.pro.post

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.service.FileUploadService
import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.pro.post.bean.ProMaterialUploadResult
import com.dralavo.storage.upload.core.UploadResult
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.Axis
import java.io.File

@ServiceRegister(serviceInterface = ProEditPostService::class)
class ProEditPostServiceImpl : BaseApiRepository(), ProEditPostService {

    /** Thrown inside the chain to end it with [code]. */
    private class PostFailure(val code: Int, message: String?) : Exception(message)

    override fun uploadProEditMaterial(
        param: ProMaterialPostParam,
        progress: Consumer<Float>?
    ): Observable<ProMaterialUploadResult>? {
        val packagePath = param.proMaterialLocalPath ?: return null
        /**
         * Each file's failure code tells which upload failed: -11 for the cover, -22 for the video
         * and -33 for the package.
         */
        val files = listOf(param.proMaterialCoverPath to -11, param.effectResultVideoPath to -22, packagePath to -33)
        if (files.any { it.first == null || !File(it.first!!).isFile }) {
            return Observable.just(ProMaterialUploadResult(-55, "missing file"))
        }
        val urls = ArrayList<String>()
        /**
         * concatMap uploads the files in list order, so urls[0], urls[1] and urls[2] line up with
         * cover, video and package. Overall progress is (index + share) / 3. For example, the
         * video half sent gives (1 + 0.5) / 3 = 0.5.
         */
        return Observable.fromIterable(files.withIndex())
            .concatMap { (index, file) ->
                upload(file.first!!, file.second) { progress?.accept((index + it) / files.size) }
            }
            .doOnNext { urls.add(it) }
            .ignoreElements()
            .andThen(Observable.defer { post(param, urls[0], urls[1], urls[2]) })
            .onErrorReturn {
                if (it is PostFailure) ProMaterialUploadResult(it.code, it.message)
                else ProMaterialUploadResult(-44, it.message)
            }
    }

    /** The uploaded file's URL; [onShare] gets this file's share sent (0..1). */
    private fun upload(path: String, failCode: Int, onShare: (Float) -> Unit): Observable<String> =
        Axis.getService(FileUploadService::class.java)!!.uploadFileWithProgress(path)
            .doOnNext { if (it.total > 0) onShare(it.progress.toFloat() / it.total) }
            .takeLast(1)
            .map { r: UploadResult -> if (r.isSuccess && r.url != null) r.url else throw PostFailure(failCode, r.errorMessage) }
            .onErrorResumeNext { e: Throwable -> Observable.error(if (e is PostFailure) e else PostFailure(failCode, e.message)) }

    private fun post(param: ProMaterialPostParam, cover: String, video: String, pkg: String): Observable<ProMaterialUploadResult> {
        val fields = hashMapOf(
            "bid" to param.bid,
            "pattern_id" to (param.patternId ?: ""),
            "config" to param.config,
            "min_version" to (param.minVersion ?: ""),
            "cover" to cover,
            "video" to video,
            "material" to pkg
        )
        return getRetrofit(ServerApiType.PHP).create(ProEditPostApi::class.java)
            .postProMaterial(fields)
            .map { if (it.code < 0) ProMaterialUploadResult(it.code, it.msg) else ProMaterialUploadResult(1, it.msg, it.data?.id ?: 0) }
    }
}
