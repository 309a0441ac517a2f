package bgvideo

import com.ai.fly.utils.VideoMediaInfo

/** What is known of a background video being posted: its cover, media facts, server id and step (7 = posted). */
class PendingBgVideo {
    var state: Int = 0
    var bgVideoId: Long = 0
    var coverPath: String? = null
    var mediaInfo: VideoMediaInfo? = null
}
