package com.ai.fly.base.wup.VF;

import java.util.ArrayList;

/** The videos browsed in one batch. */
public class ReportVideoBrowseReq {
    public ArrayList<VideoBrowseInfo> vBrowseInfo;
}
