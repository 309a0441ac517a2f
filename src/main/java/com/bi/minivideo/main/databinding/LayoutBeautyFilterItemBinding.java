/*
 * Declares the data-binding type for the layout_beauty_filter_item layout, holding the thumbnail
 * and name views and the bindable BeautyFilterModel item. Its static inflate methods create the
 * layout through ViewDataBinding.inflateInternal, and the concrete subclass implements setItem to
 * push the item into the views.
 */
package com.bi.minivideo.main.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bi.baseui.imageview.XuanCircleImageView;
import com.bi.minivideo.main.R;

import beautyfilter.BeautyFilterModel;

public abstract class LayoutBeautyFilterItemBinding extends ViewDataBinding {
  @NonNull
  public final XuanCircleImageView thumbImage;

  @NonNull
  public final TextView nameText;

  @Bindable
  public BeautyFilterModel mItem;

  /**
   * Receives the two views already resolved from the inflated hierarchy and keeps them as final
   * fields.
   */
  public LayoutBeautyFilterItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      XuanCircleImageView thumbImage, TextView nameText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.thumbImage = thumbImage;
    this.nameText = nameText;
  }

  public abstract void setItem(@Nullable BeautyFilterModel item);

  @NonNull
  public static LayoutBeautyFilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards to the deprecated overload below, supplying DataBindingUtil's default binding
    // component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutBeautyFilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object _bindingComponent) {
    return (LayoutBeautyFilterItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.layout_beauty_filter_item, root, attachToRoot, _bindingComponent);
  }
}
