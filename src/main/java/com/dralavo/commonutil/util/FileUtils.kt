package com.dralavo.commonutil.util

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object FileUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }

    @JvmStatic
    fun deleteFile(file: File?): Boolean = file != null && file.deleteRecursively()

    @JvmStatic
    fun deleteFile(path: String?): Boolean = path != null && deleteFile(File(path))

    /** Deletes the contents of [dir], and [dir] itself when [deleteSelf]. */
    @JvmStatic
    @JvmOverloads
    fun deleteDir(dir: File?, deleteSelf: Boolean = true) {
        if (dir == null || !dir.exists()) return
        dir.listFiles()?.forEach { it.deleteRecursively() }
        if (deleteSelf) dir.delete()
    }

    @JvmStatic
    fun deleteDir(path: String?, deleteSelf: Boolean) {
        if (path != null) deleteDir(File(path), deleteSelf)
    }

    @JvmStatic
    fun ensureParentDirs(file: File) {
        file.parentFile?.let { if (!it.exists()) it.mkdirs() }
    }

    /** Makes [file]'s folder and removes an old file at its place, ready for a new write. */
    @JvmStatic
    fun prepareFile(file: File) {
        ensureParentDirs(file)
        if (file.exists()) file.deleteRecursively()
    }

    /** Copies the asset [assetName] into the folder [dir] under the same name. */
    @JvmStatic
    fun copyAssetFile(context: Context, assetName: String, dir: String): Boolean = try {
        val target = File(dir, assetName)
        ensureParentDirs(target)
        context.assets.open(assetName).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        true
    } catch (e: IOException) {
        false
    }

    /** Unzips [zipPath] into [outDir]; returns the number of files written, 0 on failure. */
    @JvmStatic
    fun unzip(zipPath: String, outDir: String): Int = try {
        File(zipPath).inputStream().use { unzip(it, outDir) }
    } catch (e: IOException) {
        0
    }

    @JvmStatic
    fun unzipAsset(context: Context, assetName: String, outDir: String): Int = try {
        context.assets.open(assetName).use { unzip(it, outDir) }
    } catch (e: IOException) {
        0
    }

    /** Unzips [input] into [outDir]; returns the number of files written. A bad entry or a failed write throws. */
    @JvmStatic
    fun unzip(input: InputStream, outDir: String): Int {
        val root = File(outDir).canonicalFile
        var count = 0
        ZipInputStream(input.buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val target = File(root, entry.name).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) throw IOException("Bad zip entry: ${entry.name}")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    ensureParentDirs(target)
                    FileOutputStream(target).use { zip.copyTo(it) }
                    count++
                }
                entry = zip.nextEntry
            }
        }
        return count
    }
}
