package status

import com.ai.fly.base.wup.VF.MomentWrap

/** A status video kept on the device: new until the user looks at it, and whether its file is downloaded. */
class StatusItem(
    @JvmField var momentWrap: MomentWrap?,
    @JvmField var isNew: Boolean,
    @JvmField var isDownloaded: Boolean,
    @JvmField var path: String? = null
)
