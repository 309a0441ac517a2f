package r

import com.yy.bi.videoeditor.pojo.InputBean

object InputBeanHelper {
    /** The server's AI settings by AI type ({type: {serverPath, serverStyle}}) set on the inputs of that type. */
    @JvmStatic
    fun applyAiExtConf(conf: Any?, inputs: List<InputBean>?) {
        val byType = conf as? Map<*, *> ?: return
        inputs?.forEach { input ->
            val c = byType[input.serverAiType ?: return@forEach] as? Map<*, *> ?: return@forEach
            (c["serverPath"] as? String)?.let { input.serverPath = it }
            (c["serverStyle"] as? String)?.let { input.serverStyle = it }
        }
    }
}
