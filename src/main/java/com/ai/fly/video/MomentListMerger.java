package com.ai.fly.video;

import com.ai.fly.base.wup.VF.MomentWrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges a loaded page into the shown feed, skipping entries already shown: videos by moment id, operation ads by their
 * timestamp, platform ads by their hash. A further page goes after the shown entries, a refresh's new entries before them.
 */
public final class MomentListMerger {
    public static final MomentListMerger instance = new MomentListMerger();

    private MomentListMerger() {
    }

    public List<MomentWrap> merge(boolean isAddMore, List<MomentWrap> newData, List<MomentWrap> oldData,
                                  Set<Long> momIds, Set<String> adKeys) {
        Set<Long> seenIds = new HashSet<>(momIds);
        Set<String> seenKeys = new HashSet<>(adKeys);
        List<MomentWrap> added = new ArrayList<>();
        if (newData != null) {
            for (MomentWrap wrap : newData) {
                boolean fresh;
                if (wrap.iWrapType == 0) {
                    fresh = seenIds.add(wrap.lMomId);
                } else if (wrap.iWrapType == 1) {
                    fresh = wrap.tOperAd != null && seenKeys.add(String.valueOf(wrap.tOperAd.lTimestamp));
                } else {
                    fresh = wrap.tPlatAd != null && seenKeys.add("" + wrap.tPlatAd.hashCode());
                }
                if (fresh) added.add(wrap);
            }
        }
        List<MomentWrap> merged = new ArrayList<>(oldData.size() + added.size());
        if (isAddMore) {
            merged.addAll(oldData);
            merged.addAll(added);
        } else {
            merged.addAll(added);
            merged.addAll(oldData);
        }
        return merged;
    }
}
