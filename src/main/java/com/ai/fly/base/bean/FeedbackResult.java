package com.ai.fly.base.bean;

/** The outcome of a feedback submission: the server's code and message, or the error that stopped it. */
public class FeedbackResult {
    public int code;
    public String msg;
    public Throwable tr;

    public FeedbackResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public FeedbackResult(Throwable tr) {
        this(-1, tr.getMessage());
        this.tr = tr;
    }
}
