package com.ai.fly.video.preview

import androidx.lifecycle.ViewModel

/** The video preview screen's state: the category its videos come from. */
class VideoPreviewViewModel : ViewModel() {
    /** The category id the preview was opened from (0 when it was not opened from a category). */
    var category: Long = 0L

    fun currentCategory(): Any = category
}
