package com.ai.fly.biz.material.edit.localvideoedit

import android.net.Uri
import com.ai.fly.base.bean.RestResponse
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.dralavo.commonutil.util.FileUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.Query
import java.io.File

/** A material package's url facts, its unpacking and the font list of its inputs. */
object LocalVideoEditUtil : BaseApiRepository() {

    class FontInfo(val fontName: String?, val fontUrl: String?)

    interface FontApi {
        @GET("/index.php?r=proeditor/getFontList")
        fun getFontList(@Query("names") names: String): Observable<RestResponse<List<FontInfo>>>
    }

    private val fontApi by lazy { getRetrofit(ServerApiType.PHP).create(FontApi::class.java) }

    /** The same file from the file host's backup route (marked by the "backup" query). */
    @JvmStatic
    fun getBackupUrl(url: String?): String? {
        if (url.isNullOrEmpty() || Uri.parse(url).getQueryParameter("backup") != null) return url
        return Uri.parse(url).buildUpon().appendQueryParameter("backup", "1").build().toString()
    }

    /** The template's length in seconds when its url carries it ("duration" query), else 0. */
    @JvmStatic
    fun getVideoDuration(url: String?): Float =
        url?.let { Uri.parse(it).getQueryParameter("duration")?.toFloatOrNull() } ?: 0f

    @JvmStatic
    fun getFileName(url: String?): String = url?.let { Uri.parse(it).lastPathSegment } ?: ""

    /** Unpacks the downloaded package [zipPath] into a cleared [outDir]; fails with [UnZipException]. */
    @JvmStatic
    fun unzipResource(url: String?, zipPath: String, outDir: String): Observable<Any> =
        Observable.fromCallable<Any> { unpack(zipPath, outDir) }.subscribeOn(Schedulers.io())

    internal fun unpack(zipPath: String, outDir: String): String {
        if (!File(zipPath).isFile) throw UnZipException("no package $zipPath")
        val dir = File(outDir)
        dir.deleteRecursively()
        dir.mkdirs()
        if (FileUtils.unzip(zipPath, outDir) == 0) throw UnZipException("can not unzip $zipPath")
        return outDir
    }

    /** The fonts [names] as kept in [dir] (name.ttf), with their download urls from the font list. */
    @JvmStatic
    fun loadFontBeans(dir: String, names: List<String>): Observable<ArrayList<FontBean>> =
        fontApi.getFontList(names.joinToString("|")).subscribeOn(Schedulers.io()).map { rsp ->
            val urls = rsp.data.orEmpty().associate { it.fontName to it.fontUrl }
            ArrayList(names.map { name ->
                FontBean().apply {
                    this.name = name
                    path = dir + File.separator + name + ".ttf"
                    url = urls[name]
                    downloaded = File(path!!).exists()
                }
            })
        }
}
