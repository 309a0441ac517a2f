package com.yy.bi.videoeditor;

/** A failed editing step: a message for the user and a detail for logs and reports. */
public class VideoEditException extends Exception {
    public final String detail;

    public VideoEditException(String desc, String detail) {
        super(desc);
        this.detail = detail;
    }

    public VideoEditException(String desc, Throwable cause) {
        super(desc, cause);
        this.detail = cause == null ? null : cause.toString();
    }

    /** The message shown to the user. */
    public String getUiTips() {
        return getMessage();
    }
}
