package com.ai.fly.base.statistic;

import com.ai.fly.base.wup.VF.MomentWrap;

/** Names the statistics events use for the video lists. */
public final class FileUtil {

    private FileUtil() {
    }

    /** The video home tab's name in reports: 1 status, 2 mixed (categories), 3 video (popular). */
    public static String getTabName(int tabKey) {
        switch (tabKey) {
            case 1:
                return "status";
            case 2:
                return "mixed";
            case 3:
                return "video";
            default:
                return String.valueOf(tabKey);
        }
    }

    /** Where a server video sits in the feed: "video", "operation" (an operation ad) or "ad"; "" for none. */
    public static String getStatisticFromStr(MomentWrap momentWrap) {
        if (momentWrap == null) {
            return "";
        }
        switch (momentWrap.iWrapType) {
            case 0:
                return "video";
            case 1:
                return "operation";
            case 2:
                return "ad";
            default:
                return String.valueOf(momentWrap.iWrapType);
        }
    }
}
