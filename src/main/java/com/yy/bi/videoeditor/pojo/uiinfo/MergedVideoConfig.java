package com.yy.bi.videoeditor.pojo.uiinfo;

import java.util.List;

/** Where each of the count clips of a merged video goes. */
public class MergedVideoConfig {
    public int count;
    public List<MergedVideoRect> rect;

    public static class MergedVideoRect {
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
