/*
 * Handles the one data-binding layout here, layout_beauty_filter_item: it maps the layout to its
 * binding class and translates its tag and BR ids. Multi-root views and other layouts get null or
 * 0.
 */
package com.bi.minivideo.main;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bi.minivideo.main.databinding.LayoutBeautyFilterItemBindingImpl;

/** Finds the binding class of this module's data-binding layouts (what the data binding compiler writes). */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String BEAUTY_FILTER_ITEM = "layout/layout_beauty_filter_item_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId != R.layout.layout_beauty_filter_item) return null;
        Object tag = view.getTag();
        // The root must carry the tag that data binding writes into the layout. Any other tag
        // means the inflated view is not this layout, so it fails loudly.
        if (!BEAUTY_FILTER_ITEM.equals(tag)) {
            throw new IllegalArgumentException("The tag for layout_beauty_filter_item is invalid. Received: " + tag);
        }
        return new LayoutBeautyFilterItemBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return BEAUTY_FILTER_ITEM.equals(tag) ? R.layout.layout_beauty_filter_item : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == BR.item ? "item" : id == BR._all ? "_all" : null;
    }
}
