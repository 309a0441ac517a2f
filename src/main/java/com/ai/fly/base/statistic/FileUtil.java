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

    /** Where a shared server video came from, for reports: a feed video, an operation entry or an ad slot. */
    public static String getStatisticFromStr(MomentWrap moment) {
        if (moment == null) {
            return "";
        }
        switch (moment.iWrapType) {
            case 0:
                return "server";
            case 1:
                return "operation";
            case 2:
                return "ad";
            default:
                return String.valueOf(moment.iWrapType);
        }
    }
}
