package com.ai.fly.pay.inapp.banner

import android.content.Context
import com.ai.fly.pay.R
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

/** One BannerVideoView page per video; the fragment starts playback on the selected page. */
class VideoBannerAdapter(private val context: Context?) : BaseBannerAdapter<Video>() {
    override fun getLayoutId(viewType: Int): Int = R.layout.pay_inapp_banner_video_item

    override fun bindData(holder: BaseViewHolder<Video>, data: Video, position: Int, pageSize: Int) {
        holder.itemView.tag = data.url
    }
}
