/*
 * Binds a two-column feed of MomentWrap entries. Types 0 and 1 share the video layout, type 2
 * hosts a native ad, and any other type is made invisible. Video cells size their cover from the
 * video's aspect ratio against the column width. Ad cells keep one ad loader as a tag on the ad
 * view and reuse it on later binds. replaceData merges incoming pages through MomentListMerger
 * together with momIds and adKeys, and setNewData rebuilds those two key sets from the resulting
 * list, so the next merge receives keys for every displayed entry.
 */
package com.ai.fly.video.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.admob.GpAdIds;
import com.ai.fly.base.wup.VF.MomentWrap;
import com.ai.fly.utils.CoverColorUtil;
import com.ai.fly.video.R;
import com.ai.fly.video.MomentListMerger;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.dralavo.ad.AdService;
import com.dralavo.commonutil.util.DimensionUtil;
import com.dralavo.imageloader.ImageLoaderHelper;
import com.dralavo.log.Logger;

import adconfig.AdConfigManager;
import adloader.NativeUnifiedAdLoader;
import adprovider.AdServiceProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoListAdapter extends BaseMultiItemQuickAdapter<MomentWrap, BaseViewHolder> {
    /**
     * Also serves as the view-tag key under which the ad loader is stored on the ad view.
     */
    public static final int adItemLayout = R.layout.video_list_gp_ad_item;
    public int adHeight;
    /**
     * Mom ids of the type-0 entries in the current list; rebuilt by setNewData.
     */
    public Set<Long> momIds = new HashSet<>();
    /**
     * Keys of the ad entries in the current list: the timestamp for operation ads and the hash
     * code for platform ads.
     */
    public Set<String> adKeys = new HashSet<>();
    public Context context;
    public float itemWidth;
    public int coverHeight;

    public VideoListAdapter(Context context) {
        super(null);
        this.addItemType(0, R.layout.video_list_item);
        this.addItemType(1, R.layout.video_list_item);
        this.addItemType(2, adItemLayout);
        this.context = context;
        // Half of the screen width after removing 2dp, e.g. a 1080px screen at 3x density gives
        // (1080 - 6) / 2 = 537px.
        this.itemWidth = (DimensionUtil.getScreenWidth() - DimensionUtil.dip2px(2f)) / 2;
        // Cover and ad cell height at 1.4 times the column width, e.g. 537px gives 751px.
        this.coverHeight = (int) (1.4f * itemWidth);
        // Height passed to the ad loader when it creates the ad view; the view is then laid out at
        // coverHeight.
        this.adHeight = DimensionUtil.dip2px(105f);
    }

    @Override
    public void convert(BaseViewHolder holder, MomentWrap item) {
        switch (item.getItemType()) {
            case 0:
            case 1:
                bindVideoItem(holder, item);
                break;
            case 2:
                bindAdItem(holder, item);
                break;
            default:
                holder.itemView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public final void bindAdItem(BaseViewHolder holder, MomentWrap item) {
        GpAdIds gpAdIds = AdConfigManager.INSTANCE.getGpAdIds();
        // Nothing is bound when there is no ad config or the video-flow ad id is empty.
        if (gpAdIds == null) return;
        String adId = gpAdIds.getVideoFlowAdId();
        if (TextUtils.isEmpty(adId)) return;
        ViewGroup adContainer = holder.getView(R.id.adContainerView);
        adContainer.setBackgroundColor(CoverColorUtil.instance.getColor());
        NativeUnifiedAdLoader adLoader = null;
        // A recycled holder already holds the ad view, so its loader is taken from the tag and no
        // second view is created.
        if (adContainer.getChildCount() > 0) {
            Object tag = adContainer.getChildAt(0).getTag(adItemLayout);
            if (tag instanceof NativeUnifiedAdLoader) {
                adLoader = (NativeUnifiedAdLoader) tag;
            }
        } else {
            // 如果未还没有创建 ad view
            AdService adService = AdServiceProvider.Companion.getInstance().getAdService();
            if (adService != null && adId != null) {
                adLoader = adService.createVideoFlowNativeUnifiedAdLoader();

                View adView = adLoader.createAdView(context, -1, adHeight, adId, null);
                if (adView != null) {
                    adContainer.getLayoutParams().height = coverHeight;
                    adView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            coverHeight));
                    // Storing the loader on the view lets later binds of this holder find it in
                    // the branch above.
                    adView.setTag(adItemLayout, adLoader);
                    adContainer.addView(adView);
                }
            }
        }
        // Loading runs on every bind, for a new ad view and for a reused one; it also runs when
        // createAdView returned null and no view was added.
        if (adLoader != null)
            adLoader.loadAd();
    }

    public final void bindVideoItem(BaseViewHolder holder, MomentWrap item) {
        ImageView coverIv = holder.getView(R.id.cover_iv);
        try {
            holder.itemView.setVisibility(View.VISIBLE);
            // The default height is 16:9 portrait against the column width, e.g. 537px gives
            // 954px.
            int itemHeight = (int) (16f / 9 * itemWidth);
            String coverUrl = null;
            if (item.iWrapType == 0) {
                if (item.tVideo != null && item.tVideo.iHeight > 0 && item.tVideo.iWidth > 0) {
                    // Uses the video's own aspect ratio, e.g. 720x1280 with a 537px column gives
                    // 954px; zero or missing dimensions keep the default height.
                    itemHeight = (int) (1f * item.tVideo.iHeight / item.tVideo.iWidth * itemWidth);
                }
                holder.setVisible(R.id.share_count_ll, true);
                holder.setGone(R.id.ad_title_tv, true);
                holder.setText(R.id.share_count_tv, formatCount(item.iShareNum));
                coverIv.getLayoutParams().height = itemHeight;
                coverUrl = item.tVideo != null ? item.tVideo.sCoverUrl : null;
            } else if (item.iWrapType == 1) {
                // tOperAd must be non-null here; otherwise the exception is caught below and the
                // cell is hidden.
                switch (item.tOperAd.iType) {
                    // Every operation-ad type other than 2 shows the title banner in place of the
                    // share count and keeps the default height; types 1 and 0 each get their own
                    // title background.
                    default:
                        holder.setGone(R.id.share_count_ll, true);
                        holder.setGone(R.id.ad_title_tv, false);
                        holder.setText(R.id.ad_title_tv, item.tOperAd.sTitle);
                        coverIv.getLayoutParams().height = itemHeight;
                        coverUrl = item.tOperAd.sCoverUrl;
                        if (item.tOperAd.iType == 1) {
                            holder.setBackgroundResource(R.id.ad_title_tv, R.drawable.video_list_sexy_lady_title_bg);
                        } else if (item.tOperAd.iType == 0) {
                            holder.setBackgroundResource(R.id.ad_title_tv, R.drawable.video_list_item_ad_title_bg);
                        }
                        break;
                    // Type 2 is shown like a video: the height follows tVideo's aspect ratio and
                    // the share count comes from the referral, or 0 when there is none.
                    case 2:
                        if (item.tVideo != null && item.tVideo.iHeight > 0 && item.tVideo.iWidth > 0) {
                            itemHeight = (int) (1f * item.tVideo.iHeight / item.tVideo.iWidth * itemWidth);
                        }
                        holder.setVisible(R.id.share_count_ll, true);
                        holder.setGone(R.id.ad_title_tv, true);
                        holder.setText(R.id.share_count_tv, formatCount(item.tOperAd.tReferral != null ? item.tOperAd.tReferral.iShareNum : 0));
                        coverIv.getLayoutParams().height = itemHeight;
                        coverUrl = item.tOperAd.sCoverUrl;
                        break;
                }
            }
            // load image
            ImageLoaderHelper.with(context)
                    .loadWithPlaceholder(coverIv, coverUrl, CoverColorUtil.instance.getColor());
        } catch (Exception e) {
            Logger.logException("VideoListAdapter", e);
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts below 1000 are printed as they are; larger counts are shown in thousands with one
     * decimal, e.g. 999 gives "999" and 1234 gives "1.2k".
     */
    public final String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        return String.format("%.1fk", count / 1000f);
    }

    public boolean replaceData(@NonNull Collection<? extends MomentWrap> newData, boolean isAddMore) {
        // Merges newData with the current list and the key sets, then installs the result through
        // setNewData.
        List<MomentWrap> entries = MomentListMerger.instance.merge(isAddMore, newData != null ? (List<MomentWrap>) newData : null,
                getData() != null ? getData() : new ArrayList<>(), momIds, adKeys);
        // The size before the merge is compared with the merged size to tell whether anything was
        // added.
        int count = getData().size();
        this.setNewData(entries);
        // Load-more calls return true even when the page brought nothing new.
        if (isAddMore) {
            return true;
        }
        // true only when the merge added new items
        return !(newData.isEmpty() || count == entries.size());
    }


    @Override
    public final void setNewData(@Nullable List<MomentWrap> data) {
        // Both key sets are rebuilt from scratch, so they reflect exactly the list passed in here.
        momIds.clear();
        adKeys.clear();
        if (data != null) {
            for (MomentWrap momentWrap : data) {
                if (momentWrap.iWrapType == 0) {
                    momIds.add(momentWrap.lMomId);
                } else if (momentWrap.iWrapType == 1) {
                    if (momentWrap.tOperAd != null) {
                        adKeys.add(String.valueOf(momentWrap.tOperAd.lTimestamp));
                    }
                } else if (momentWrap.iWrapType == 2) {
                    if (momentWrap.tPlatAd != null) {
                        // Platform ads have no id in this code, so their hash code serves as the
                        // key.
                        adKeys.add("" + momentWrap.tPlatAd.hashCode());
                    }
                }
            }
        }
        super.setNewData(data);
    }
}
