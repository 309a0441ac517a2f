/*
 * Backs the material edit fragments that live in MaterialEditActivity: it decides whether the page
 * may be left, and it turns a form's params plus local image paths into one call to the subclass's
 * onSubmit. uploadImagesThenSubmit shows loading and sets isSubmitting. If there are images, it
 * uploads them with MultiPicUploadTask, merges the upload result with the local images and params
 * through ParamMergeUtil, and passes the merged map to submitParams. isSubmitting is shared with
 * canGoBack, so back is refused while a submit runs, and onDestroy cancels any pending upload.
 */
package com.ai.fly.biz.material.edit;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.ai.fly.R;
import com.ai.fly.base.bean.ImageUploadResult;
import com.ai.fly.biz.base.BizBaseFragment;
import com.ai.fly.biz.material.MaterialFragmentCallback;
import com.ai.fly.biz.material.MaterialResultView;
import com.ai.fly.biz.material.view.MaterialFormLayout;
import com.ai.fly.utils.MultiPicUploadTask;
import com.ai.fly.utils.ParamMergeUtil;
import com.bi.basesdk.pojo.MaterialFormItem;
import com.bi.basesdk.pojo.MaterialItem;
import com.dralavo.commonutil.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import network.NetworkUtil;

public abstract class MaterialEditBaseFragment extends BizBaseFragment implements MaterialFormLayout.FormChangeListener, MaterialResultView, MaterialFragmentCallback {

    /**
     * A single task is kept across submissions; it is cancelled before each new start and again in
     * onDestroy.
     */
    public MultiPicUploadTask uploadTask;
    /**
     * Set at the start of every submit and cleared in this class only on the no-network path.
     */
    public boolean isSubmitting = false;

    /**
     * Returns null once the fragment is detached; the cast assumes the host is
     * MaterialEditActivity, while canLeavePage checks with instanceof first.
     */
    public MaterialItem getMaterialItem() {
        MaterialEditActivity activity = (MaterialEditActivity) getActivity();
        return activity == null ? null : activity.getMaterialItem();
    }

    @Override
    public boolean canGoBack() {
        // While a submit is in progress back is blocked with a warning toast; otherwise the host
        // activity decides and may show its hint.
        if (isSubmitting) {
            ToastUtil.showWarning(R.string.str_is_making_please_wait);
            return false;
        } else {
            return canLeavePage(true);
        }
    }

    /**
     * Returns true when there is no host or the host is another activity type; otherwise the
     * answer comes from isFeatureEnabled, which is passed showHint.
     */
    public boolean canLeavePage(boolean showHint) {
        FragmentActivity activity = getActivity();
        MaterialEditActivity materialEditActivity = null;
        if (activity instanceof MaterialEditActivity) {
            materialEditActivity = (MaterialEditActivity) activity;
        }
        return materialEditActivity == null || materialEditActivity.isFeatureEnabled(showHint);
    }

    /**
     * If any of the three maps is null this returns null, and the upload success callback then
     * uses an empty map instead, so onSubmit gets an empty map rather than null on that path.
     */
    public final HashMap<String, String> mergeParams(HashMap<String, String> imageParams, HashMap<String, String> localImages, HashMap<String, String> params) {
        if (imageParams == null || localImages == null || params == null) {
            return null;
        }
        return ParamMergeUtil.merge(imageParams, localImages, params);
    }

    public final void releaseUploadTask() {
        if (isAdded()) {
            if (getActivity() instanceof MaterialEditActivity) {
                MaterialEditActivity activity = (MaterialEditActivity) getActivity();
                MaterialItem materialItem = activity.getMaterialItem();
                if (materialItem != null) {
                    TextUtils.isEmpty(materialItem.biId);
                }
            }
        }
    }

    @Override
    public void onFormItemChanged(MaterialFormItem item) {

    }

    /**
     * Gets the merged params, the plain params when there were no images, or null after a failed
     * upload, and is only called while the fragment is added.
     */
    public abstract void onSubmit(HashMap<String, String> param);

    @Override
    public void uploadImagesThenSubmit(HashMap<String, String> params, HashMap<String, String> images) {
        // Loading is shown only when attached, but isSubmitting is set either way.
        if (isAdded()) {
            showLoadingView();
        }
        isSubmitting = true;
        // With no images the network check and upload are skipped, and the params go straight to
        // submitParams.
        if (images.values().size() > 0) {

            // -1 means no network is available
            if (NetworkUtil.getNetworkType() == -1) {
                ToastUtil.showError(R.string.str_null_network);
                hideLoadingView();
                isSubmitting = false;
                return;
            }

            // After cancel the same task object is kept, so the null check below only creates a
            // task on the first submit; the reused task is then given new paths and started again.
            if (uploadTask != null) {
                uploadTask.cancel();
            }
            if (uploadTask == null) {
                uploadTask = new MultiPicUploadTask(MultiPicUploadTask.PicServer.NORMAL);
            }
            // Only the local paths are uploaded; the full images map, keys included, goes to
            // mergeParams on success together with the upload result.
            uploadTask.setPaths(new ArrayList<>(images.values()));
            uploadTask.start(new MultiPicUploadTask.UploadCallback<ImageUploadResult>() {
                @Override
                public void onSuccess(HashMap<String, String> imageParams) {
                    HashMap<String, String> mergeParams = mergeParams(imageParams, images, params);
                    if (mergeParams == null) {
                        mergeParams = new HashMap<>();
                    }
                    submitParams(mergeParams);
                }

                @Override
                public void onFailure(ImageUploadResult failedItem) {
                    // Submitting null still ends the subclass's submit flow; the toast then shows
                    // the failure text, followed by the item's msg after a full-width comma when
                    // one is given.
                    submitParams(null);
                    String msg = getString(R.string.Failed_to_upload_image);
                    if (failedItem != null) {
                        msg = msg + "，" + failedItem.msg;
                    }
                    MaterialItem materialItem = getMaterialItem();
                    ToastUtil.showMessage(msg);
                }
            });
        } else {
            submitParams(params);
        }
    }

    public void submitParams(HashMap<String, String> params) {
        // Upload callbacks can arrive after the fragment is detached, and those submits are
        // dropped.
        if (isAdded()) {
            onSubmit(params);
        }
    }

    @Override
    public void onDestroy() {
        // Stops any running upload before the fragment is destroyed.
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        releaseUploadTask();
        super.onDestroy();
    }

}
