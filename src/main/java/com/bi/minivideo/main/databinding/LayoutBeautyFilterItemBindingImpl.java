/*
 * Binds a BeautyFilterModel to one filter-list item. setItem stores the model and marks it dirty,
 * then executeBindings copies the effect name, thumbnail, check icon, click listener and selection
 * visibility into the views. Dirty state lives in mDirtyFlags, guarded by synchronized(this): bit
 * 0x1 means the item's isChecked ObservableBoolean changed, 0x2 means the item was replaced, and
 * 0x4, set by invalidateAll, forces a full pass. executeBindings reads and clears the flags,
 * updates only the views tied to the set bits, and re-registers the isChecked observer so later
 * toggles arrive through onFieldChange.
 */
package com.bi.minivideo.main.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bi.baseui.imageview.XuanCircleImageView;
import com.bi.minivideo.main.BR;
import com.bi.minivideo.main.R;
import com.bi.minivideo.main.camera.edit.model.EffectItem;
import com.bi.minivideo.main.camera.edit.model.LocalEffectItem;

import beautyfilter.BeautyFilterModel;
import imagebinding.ImageBindingAdapters;

public class LayoutBeautyFilterItemBindingImpl extends LayoutBeautyFilterItemBinding  {

    /**
     * Both tables are null, so mapBindings receives no included layouts and no id-mapped views.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    public final ConstraintLayout mboundView0;
    /**
     * Plain view shown or hidden together with the check icon according to isChecked.
     */
    @NonNull
    public final View mboundView2;
    @NonNull
    public final ImageView mboundView3;
    // variables
    public ItemClickListenerImpl mItemClickListener;

    /**
     * Starts with every bit set so a binding is pending from creation; the constructor's
     * invalidateAll then narrows it to 0x4.
     */
    public long mDirtyFlags = -1L;
    public LayoutBeautyFilterItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five views are mapped: index 0 is the root, 1 the thumbnail, 2 the plain view, 3 the
        // check icon and 4 the name.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    public LayoutBeautyFilterItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves slot 0, which executeBindings fills with the item's
        // isChecked observable.
        super(bindingComponent, root, 1
            , (XuanCircleImageView) bindings[1]
            , (TextView) bindings[4]
            );
        // Clears the tags the views carried while being looked up.
        this.thumbImage.setTag(null);
        this.nameText.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (View) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (ImageView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 alone suffices because every update block in executeBindings tests a mask
                // containing it, either 0x6 or 0x7.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.item is accepted; any other id returns false and leaves the binding unchanged.
        if (BR.item == variableId) {
            setItem((BeautyFilterModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable BeautyFilterModel Item) {
        this.mItem = Item;
        synchronized(this) {
            // Only 0x2 is needed, because 0x2 is inside both masks, 0x6 and 0x7.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Slot 0 is the only observed field, registered by updateRegistration(0, ...) in
            // executeBindings.
            case 0 :
                return onChangeItemIsChecked((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    public final boolean onChangeItemIsChecked(ObservableBoolean ItemIsChecked, int fieldId) {
        // Only a whole-object change (BR._all) marks bit 0x1; the return value tells the framework
        // whether a rebind is needed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a change arriving during this pass sets
        // fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BeautyFilterModel item = mItem;
        // The default thumbnail is chosen only when the item changed or everything is invalid,
        // matching the 0x6 block that passes it to the image loader.
        int ItemdefaultImageRes = ((dirtyFlags & 0x6L) != 0) ? R.drawable.icon_filter_default : 0;
        String itemEffectItemName = null;
        String itemEffectItemThumb = null;
        int itemEffectItemIdInt0 = 0;
        int ItemIsCheckedBooleanViewGONEViewVISIBLE = 0;
        Drawable checkDrawable = null;
        ItemClickListenerImpl itemClickListener = null;

        // 0x7 covers item replacement, full invalidation and an isChecked toggle. A toggle alone
        // (0x1) fails every 0x6 test, so it updates only the visibility at the end.
        if ((dirtyFlags & 0x7L) != 0) {
            LocalEffectItem localEffectItem = null;
            if (item != null) {
                localEffectItem = item.getLocalEffectItem();
            }

            if ((dirtyFlags & 0x6L) != 0) {
                boolean ItemEffectItemIntensitySetEnabled = false;
                EffectItem ItemEffectItem = null;
                if (localEffectItem != null) {
                    ItemEffectItemIntensitySetEnabled = localEffectItem.intensitySetEnabled;
                    ItemEffectItem = localEffectItem.getInfo();
                }

                if ((dirtyFlags & 0x6L) != 0) {
                    if (ItemEffectItemIntensitySetEnabled) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }

                // With intensitySetEnabled the regular check icon is used, otherwise the
                // original-check icon, so a null localEffectItem leaves the flag false and gives
                // the original icon.
                checkDrawable = AppCompatResources.getDrawable(mboundView3.getContext(), ((ItemEffectItemIntensitySetEnabled) ? R.drawable.icon_beauty_filter_check : R.drawable.icon_beauty_filter_original_check));

                // A missing EffectItem leaves the name and thumb null and the id 0, and those
                // values are still passed to the adapters below.
                if (ItemEffectItem != null) {
                    itemEffectItemName = ItemEffectItem.name;
                    itemEffectItemThumb = ItemEffectItem.thumb;
                    itemEffectItemIdInt0 = ItemEffectItem.id;
                }
            }

            ObservableBoolean ItemIsChecked = null;
            if (localEffectItem != null) {
                ItemIsChecked = localEffectItem.isChecked;
            }
            // Registering on every pass moves the observer to the current item's isChecked, or
            // drops it when there is none, so a replaced item's old observable stops causing
            // rebinds.
            updateRegistration(0, ItemIsChecked);

            boolean ItemIsCheckedBoolean = false;
            if (ItemIsChecked != null) {
                ItemIsCheckedBoolean = ItemIsChecked.get();
            }

            if ((dirtyFlags & 0x7L) != 0) {
                if (ItemIsCheckedBoolean) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }

            // 选中时显示，否则隐藏
            ItemIsCheckedBooleanViewGONEViewVISIBLE = ((ItemIsCheckedBoolean) ? (View.VISIBLE) : (View.GONE));

            // The listener object is reused across passes and only retargeted; with a null item
            // itemClickListener stays null, so the root's click listener is cleared.
            if ((dirtyFlags & 0x6L) != 0 && item != null) {
                ItemClickListenerImpl listener = this.mItemClickListener;
                if (listener == null) {
                    listener = new ItemClickListenerImpl();
                    this.mItemClickListener = listener;
                }
                itemClickListener = listener.setValue(item);
            }
        }

        if ((dirtyFlags & 0x6L) != 0) {
            ImageBindingAdapters.loadImage(this.thumbImage, itemEffectItemThumb, ItemdefaultImageRes, 2, itemEffectItemIdInt0);
            TextViewBindingAdapter.setText(this.nameText, itemEffectItemName);
            this.mboundView0.setOnClickListener(itemClickListener);
            ImageViewBindingAdapter.setImageDrawable(this.mboundView3, checkDrawable);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // Both views get the same visibility, VISIBLE when checked and GONE otherwise,
            // including when there is no item.
            this.mboundView2.setVisibility(ItemIsCheckedBooleanViewGONEViewVISIBLE);
            this.mboundView3.setVisibility(ItemIsCheckedBooleanViewGONEViewVISIBLE);

        }
    }
    // Listener Stub Implementations
    public static class ItemClickListenerImpl implements View.OnClickListener{
        public BeautyFilterModel value;
        public ItemClickListenerImpl setValue(BeautyFilterModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // value is non-null whenever this listener is attached, because setValue returns null
            // for a null model and that null is what the root receives instead.
            this.value.onItemClick(arg0); 
        }
    }
}
