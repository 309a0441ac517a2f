package com.ai.fly.base.wup.VF;

import java.util.ArrayList;

/** The status videos of a page, each with whether it is pinned, and whether another page follows. */
public class GetStatusListRsp {
    public ArrayList<StatusMoment> vStatus;
    public int iPage;
    public boolean bHasMore;

    public static class StatusMoment {
        public MomentWrap tMoment;
        public boolean bTop;
    }
}
