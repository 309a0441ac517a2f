/*
 * Typed response of getBannerCategory; the RestResponse payload is a Data holding the banner list
 * and the category list.
 */
package com.ai.fly.material.home.bean;

import com.ai.fly.base.bean.RestResponse;

import java.util.List;

/** The home tab's banners and categories. */
public class GetBannerCateRsp extends RestResponse<GetBannerCateRsp.Data> {
    public static class Data {
        public List<MaterialBanner> banner;
        public List<MaterialCategory> category;
    }
}
