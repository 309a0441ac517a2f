/*
 * Extends MimeTypes with static file helpers for copying, creating folders, checking that a folder
 * is writable and deleting files. copyFile truncates the target, then copies through a buffer
 * sized from the source stream and clamped by the two private limits, which callers read through
 * the getters. copyFileQuietly wraps copyFile and turns any exception into false. isFolderWritable
 * first calls createFolder and only then asks whether the folder can be written.
 */
package tv.athena.util.file

import com.dralavo.log.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.regex.Pattern
import com.dralavo.commonutil.util.StringUtils

/**
 * 文件工具扩展方法
 */
class YYFileUtils : MimeTypes() {
    companion object {
        /*
   * 去掉特殊字符
   */
        private val SPECIAL_CHAR_PATTERN = Pattern.compile("[^A-Za-z0-9]")
        const val AAC_EXTENSION = ".aac"
        const val WAV_EXTENSION = ".wav"
        const val M4A_EXTENSION = ".m4a"
        /*
   * File对象一次读入的buffer最大值 (1M)
   */
        private var MAX_BUFFER_SIZE = 1024 * 1024
        /*
   * File对象一次读入的buffer默认值(4K)
   */
        private var DEFAULT_BUFFER_SIZE = 1024 * 4

        /**
         * 取得 File对象一次读入的buffer最大值 (1M)
         * @return int  File对象一次读入的buffer最大值
         */
        fun getMaxBufferSize(): Int {
            return MAX_BUFFER_SIZE
        }

        /**
         * 取得 File对象一次读入的buffer默认值 (4K)
         * @return int  File对象一次读入的buffer默认值
         */
        fun getDefaultBufferSize(): Int {
            return DEFAULT_BUFFER_SIZE
        }

        /**
         * 复制文件，目标文件已存在时先删除
         * @param src
         * 源文件
         * @param des
         * 目标文件
         */
        @Throws(IOException::class)
        @JvmStatic
        fun copyFile(src: File, des: File) {
            // An existing target is deleted and recreated, and the result of delete is ignored.
            // The target is created before the source is opened, so a missing source still leaves
            // an empty target behind.
            if (des.exists()) {
                des.delete()
            }
            des.createNewFile()
            val fin: InputStream = FileInputStream(src)
            try {
            var buffSize = fin.available()
            // Examples: available() of 0 gives 4096; 10000 stays 10000; 3 MB is capped at 1048576.
            // This only sizes the buffer, because the loop below reads until end of stream.
            buffSize = if (buffSize == 0) getDefaultBufferSize() else if (buffSize >= getMaxBufferSize()) getMaxBufferSize() else buffSize
            val b = ByteArray(buffSize)
            val fout: OutputStream = FileOutputStream(des)
            try {
            var len: Int
            // Each write copies only the len bytes just read, so a short final read is not padded.
            while (fin.read(b).also { len = it } != -1) fout.write(b, 0, len)
            fout.flush()
            } finally {
            // The output is closed in its own finally before the input is closed, so both close
            // even when the copy fails.
            fout.close()
            }
            } finally {
            fin.close()
            }
        }


        /**
         * 复制文件，不会抛出异常(IOException or FileNotFoundException)
         * @param inFileName
         * 输入文件
         * @param outFileName
         * 输出文件
         * @return true 正常复制文件。FALSE--发生异常
         */
        @JvmStatic
        fun copyFileQuietly(inFileName: String, outFileName: String): Boolean {
            // Catches Exception, so IO errors and runtime failures inside copyFile all become
            // false.
            return try {
                copyFile(File(inFileName), File(outFileName))
                return true
            } catch (e: Exception) {
                return false
            }
        }


        /**
         * 目录是否可写
         */
        @JvmStatic
        fun isFolderWritable(strFolder: String): Boolean {
            val res = createFolder(strFolder)
            // canWrite is checked only when the folder already exists or mkdirs succeeded.
            return res && File(strFolder).canWrite()
        }

        /**
         * 建立目录，如果目录存在，直接返回true
         * @param folderPath 目录名 (可绝对可相对,但当前目录必须可写入)
         * @return 建立是否成功或者目录存在
         */
        @JvmStatic
        fun createFolder(folderPath: String?): Boolean {
            // A null path makes File's constructor throw NullPointerException, and any existing
            // path returns true, even a regular file.
            val file = File(folderPath)
            return if (!file.exists()) {
                // mkdirs also creates missing parent folders and returns false if creation fails.
                file.mkdirs()
            } else {
                true
            }
        }


        /**
         * 删除文件
         * @param filename
         */
        @JvmStatic
        fun removeFile(filename: String) {
            // Empty names are skipped, and delete's boolean result is dropped, so callers cannot
            // tell whether anything was removed.
            if (!StringUtils.isEmpty(filename)) {
                try {
                    File(filename).delete()
                } catch (e: Exception) {
                    Logger.error("YYFileUtils", "Empty Catch on removeFile", e)
                }
            }
        }

    }
}
