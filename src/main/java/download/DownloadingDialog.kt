package download

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.ai.fly.video.share.VideoShareBottomViewModel

/**
 * Downloads the video the activity's share row shows; its progress and result go to the activity's
 * share view model, whose observers show them.
 */
object DownloadingDialog {
    private fun viewModel(activity: FragmentActivity) = ViewModelProviders.of(activity).get(VideoShareBottomViewModel::class.java)

    /** Ties the download to [activity]: it lasts as long as the activity. */
    @JvmStatic
    fun attach(activity: FragmentActivity) {
        viewModel(activity)
    }

    @JvmStatic
    fun start(activity: FragmentActivity) {
        viewModel(activity).download()
    }
}
