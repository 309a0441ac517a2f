package videopost

import com.ai.fly.base.wup.VF.MaterialInfo
import com.ai.fly.base.wup.VF.MusicInfo

/** A made video to post as a moment: the material it came from, its files, music and material facts. */
class PostVideoParams(
    @JvmField val materialId: String,
    @JvmField val type: String,
    /** 1 for a recorded video, 0 otherwise. */
    @JvmField val source: Int,
    @JvmField val videoPath: String,
    /** The cover image; made from the video's first frame when the file is missing. */
    @JvmField val previewPath: String?,
    @JvmField val firstImagePath: String?,
    @JvmField val firstVideoPath: String?,
    @JvmField val musicInfo: MusicInfo?,
    @JvmField val materialInfo: MaterialInfo?
)
