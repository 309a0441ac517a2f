/*
 * Zips a directory's contents without a top-level folder entry, so entry names are relative to the
 * source directory. zipFolder opens the output stream, calls zipFiles on the source path with an
 * empty relative name, then finishes and closes the stream. zipFiles recurses through directories,
 * copying each file's bytes under its relative name and adding an explicit entry only for empty
 * subdirectories.
 */
package com.ai.material.pro.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtilNoRootDir {

    @Throws(Exception::class)
    private fun zipFiles(path: String, srcFileString: String, zipOutputSteam: ZipOutputStream?) {
        if (zipOutputSteam == null) return
        val file = File(path + srcFileString)
        if (file.isFile) {
            val zipEntry = ZipEntry(srcFileString)
            val inputStream = FileInputStream(file)
            try {
                zipOutputSteam.putNextEntry(zipEntry)
                val buffer = ByteArray(4096)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    zipOutputSteam.write(buffer, 0, len)
                }
            } finally {
                inputStream.close()
            }
            zipOutputSteam.closeEntry()
        } else {
            // Throws NullPointerException when list() returns null, as it does for a path that is
            // not a readable directory.
            val fileList = file.list()!!
            // An empty subdirectory gets a name ending in the separator so it is kept in the
            // archive; an empty root adds nothing because its name is empty.
            if (fileList.size <= 0 && srcFileString.isNotEmpty()) {
                zipOutputSteam.putNextEntry(ZipEntry(srcFileString + File.separator))
                zipOutputSteam.closeEntry()
            }
            for (i in fileList.indices) {
                // Top-level children use their bare name and deeper ones are joined with the
                // separator, giving entries like dir/file.txt.
                zipFiles(path, if (srcFileString.isEmpty()) fileList[i] else srcFileString + File.separator + fileList[i], zipOutputSteam)
            }
        }
    }

    @Throws(Exception::class)
    fun zipFolder(srcFileString: String?, zipFileString: String?) { //创建ZIP
        val outZip = ZipOutputStream(FileOutputStream(zipFileString))
        try {
            val file = File(srcFileString)
            //压缩
            zipFiles(file.absolutePath + File.separator, "", outZip)
            //完成和关闭
            outZip.finish()
        } finally {
            // Closing runs even when zipping throws, so the output file handle is always released.
            outZip.close()
        }
    }
}
