package com.ai.fly.base.wup.VF;

/** A page of a category's status videos; iPage -1 asks for the whole list, bTop for the pinned ones only. */
public class GetStatusListReq {
    public long lCateId;
    public int iPage;
    public boolean bTop;
}
