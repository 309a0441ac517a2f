/*
 * Binds status items into square cover cells, each followed by a spacer. The cover comes from the
 * item's video when it has a cover URL, otherwise a default image is shown, and the new and
 * not-downloaded badges are toggled per item. Clicks on the item layout are delivered through the
 * adapter's child-click mechanism.
 */
package com.ai.fly.video.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ai.fly.video.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.dralavo.imageloader.ImageLoaderHelper;
import com.dralavo.log.Logger;

import status.StatusItem;

public class VideoHomeStatusListAdapter extends BaseQuickAdapter<StatusItem, BaseViewHolder> {
    public int coverSize;
    public int gapWidth;
    public Context context;

    public VideoHomeStatusListAdapter(Context context, int coverSize, int gapWidth) {
        super(R.layout.video_home_status_list_item);
        this.context = context;
        this.coverSize = coverSize;
        this.gapWidth = gapWidth;
        addChildClickViewIds(R.id.item_layout);
    }

    @Override
    public void convert(BaseViewHolder helper, StatusItem data) {
        ViewGroup itemView = (ViewGroup) helper.itemView;
        // The item root is expected to hold the cover view at child 0 and the gap view at child 1;
        // both sizes come from the constructor.
        itemView.getChildAt(0).getLayoutParams().width = coverSize;
        itemView.getChildAt(0).getLayoutParams().height = coverSize;
        // With exactly five items, the last cell (position 4) gets no trailing gap; positions 0 to
        // 3 keep gapWidth.
        if (getItemCount() == 5 && helper.getAdapterPosition() == 4) {
            itemView.getChildAt(1).getLayoutParams().width = 0;
        } else {
            itemView.getChildAt(1).getLayoutParams().width = gapWidth;
        }
        ImageView coverIv = helper.getView(R.id.cover_iv);
        try {
            // Visibility is reset first because a recycled holder may have been hidden by an
            // earlier failed bind.
            helper.itemView.setVisibility(View.VISIBLE);
            if (data.momentWrap != null && data.momentWrap.tVideo != null && !TextUtils.isEmpty(data.momentWrap.tVideo.sCoverUrl)) {
                ImageLoaderHelper.with(context).load(coverIv, data.momentWrap.tVideo.sCoverUrl);
            } else {
                coverIv.setImageResource(R.drawable.video_default_cover_bg);
            }
            helper.setVisible(R.id.status_new_flag, data.isNew);
            // The download flag is shown while the item is not yet downloaded.
            helper.setVisible(R.id.status_download_flag, !data.isDownloaded);
        } catch (Exception e) {
            Logger.logException("StatusListAdapter", e);
            // Any exception during binding hides the cell rather than leaving it partly filled.
            helper.itemView.setVisibility(View.GONE);
        }
    }
}
