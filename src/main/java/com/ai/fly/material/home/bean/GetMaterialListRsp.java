package com.ai.fly.material.home.bean;

import com.ai.fly.base.bean.RestResponse;
import com.bi.basesdk.pojo.MaterialItem;

import java.util.List;

/** One page (from 1) of the material list and the number of pages. */
public class GetMaterialListRsp extends RestResponse<GetMaterialListRsp.Data> {
    public static class Data {
        public List<MaterialItem> list;
        public int page;
        public int totalPage;
    }
}
