package com.yy.bi.videoeditor.serviceimage;

public class ServerImageModels {
    public static class ServerImageState {
        /** 0 pending, 1 done, anything else an error code. */
        public int status;
        public String imageUrl;
    }
}
