package com.ai.fly.base.statistic;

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
}
