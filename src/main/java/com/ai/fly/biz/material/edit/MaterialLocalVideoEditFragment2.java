package com.ai.fly.biz.material.edit;

import com.bi.basesdk.pojo.MaterialItem;

/**
 * The material page for materials on the sky-media engine (sdkEngine 1, or forced by the debug
 * preference): the same page, since the template editor it hosts runs on that engine.
 */
public class MaterialLocalVideoEditFragment2 extends MaterialLocalVideoEditFragment {

    public static MaterialLocalVideoEditFragment2 newInstance(MaterialItem materialItem, int activityFlag, SystemSendToHelper.SendToParams params) {
        MaterialLocalVideoEditFragment2 fragment = new MaterialLocalVideoEditFragment2();
        fragment.setArguments(MaterialLocalVideoEditFragment.newInstance(materialItem, activityFlag, params).getArguments());
        return fragment;
    }
}
