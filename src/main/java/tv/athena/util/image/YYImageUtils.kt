/*
 * Scales a bitmap by one factor on both axes through a Matrix. It recycles the source unless
 * createBitmap returned that same object, and on OutOfMemoryError it recycles the source and
 * returns null.
 */
package tv.athena.util.image

import android.graphics.Bitmap
import android.graphics.Matrix
import com.dralavo.log.Logger

object YYImageUtils {
    var TAG = "YYImageUtils"
    /**
     * 压缩正方形图片
     * @param bit 需要压缩的图片
     * @param ratio 压缩几倍
     * @return 新产生的Bitmap
     */
    @JvmStatic
    fun resizeBitmap(bit: Bitmap?, ratio: Float): Bitmap? {
        if (bit == null) {
            return null
        }

        //位图大小
        val width = bit.width
        val height = bit.height
        val matrix = Matrix()
        //缩放比例
        matrix.postScale(ratio, ratio)
        var resizeBitmap: Bitmap? = null
        try {
            // For example, ratio 0.5 on a 200x200 bitmap gives 100x100, with filtering turned on.
            resizeBitmap = Bitmap.createBitmap(bit, 0, 0, width, height, matrix, true)
            //释放原始位图（createBitmap 可能直接返回原图，此时不能回收）
            if (resizeBitmap != bit) {
                bit.recycle()
            }
        } catch (e: OutOfMemoryError) {
            bit.recycle()
            Logger.error(TAG, "resizeBitmap OOM %s", e)
        }
        return resizeBitmap
    }
}
