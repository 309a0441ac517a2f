package com.ai.fly.base.wup.ZCOMM;

/** An app event: its type and content. */
public class ReportEventReq {
    public String sType;
    public String sContent;
}
