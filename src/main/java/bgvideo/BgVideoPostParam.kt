package bgvideo

/** A background video to post: the local video and, if the caller has one, its cover. */
class BgVideoPostParam(
    var videoPath: String? = null,
    var coverPath: String? = null
)
