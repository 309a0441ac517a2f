/*
 * Screen where a user writes feedback or a report, can attach one image and picks a problem
 * category, then submits. The launch extra from sets the title, the hint, which category list is
 * offered and whether the category can be changed. Any from other than 1 needs a material id, or
 * the screen closes at once. Submitting shows a loading view and hands every field to
 * FeedbackViewModel. The activity observes the view model's result LiveData, hides the loading
 * view, and then either closes on success or shows the error code. The picked image path and the
 * problem type stay in fields until submit reads them.
 */
package com.ai.fly.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.ai.fly.base.bean.FeedbackResult;
import com.ai.fly.biz.base.BizBaseActivity;
import com.ai.fly.view.AppToolbar;
import com.ai.fly.view.ChoiceDialog;
import com.dralavo.log.Logger;
import com.yy.bimodule.resourceselector.resource.ResourceSelector;
import com.yy.bimodule.resourceselector.resource.loader.LocalResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dralavo.commonutil.util.ToastUtil;

public class FeedbackActivity extends BizBaseActivity implements View.OnClickListener {
    public AppToolbar toolbar;
    public EditText contentEt;
    public FrameLayout imageLayout;
    public ImageView feedbackIv;
    public LinearLayout problemLayout;
    public TextView problemTv;
    public EditText contactEt;
    public TextView submitTv;

    /**
     * Local path of the picked image. It is null until the picker returns one, and it is sent
     * unchanged on submit.
     */
    public String imagePath;
    public String materialId;
    /**
     * Launch mode read from the from extra. It is 1 when the extra is absent.
     */
    public int from;
    public int problemType = 1; // 问题类型默认为1
    public FeedbackViewModel viewModel;

    @Override
    public int getLayoutId() {
        return R.layout.feedback_activity;
    }

    @Override
    public void initListener() {
        imageLayout.setOnClickListener(this);
        if (from != 7) { // from 为 7 时不弹出问题选择框
            problemLayout.setOnClickListener(this);
        }
        submitTv.setOnClickListener(this);
        contentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only while the content holds a non-whitespace character, so
                // three spaces keep it disabled.
                submitTv.setEnabled(s.toString().trim().length() > 0);
            }
        });
        // ViewModelProviders returns the same instance for this activity, so this only fills the
        // field if initView has not already set it.
        if (viewModel == null) {
            viewModel = ViewModelProviders.of(this).get(FeedbackViewModel.class);
        }
        viewModel.resultLiveData.observe(this, new Observer<FeedbackResult>() {
            @Override
            public void onChanged(FeedbackResult feedbackResult) {
                onFeedbackResult(feedbackResult);
            }
        });
    }

    private void onFeedbackResult(FeedbackResult result) {
        hideLoadingView();
        // Any code of zero or above counts as success. A negative code, such as -11111 from a
        // failed image upload, is shown in the error toast and logged with the result's throwable.
        if (result.code >= 0) {
            ToastUtil.showSuccess(R.string.fb_submit_success);
            finish();
            Logger.tag("Feedback").info("feedback result code=%d msg=%s", result.code, result.msg);
        } else {
            ToastUtil.showError(getResources().getString(R.string.fb_toast_http_error2, result.code));
            Logger.tag("Feedback").error(result.tr, "feedback result code=%d msg=%s", result.code, result.msg);
        }
    }

    @Override
    public void initView(@org.jetbrains.annotations.Nullable Bundle savedInstanceState) {

        toolbar = findViewById(R.id.toolbarView);
        initToolbar(toolbar);
        contentEt = findViewById(R.id.content_et);
        imageLayout = findViewById(R.id.image_layout);
        feedbackIv = findViewById(R.id.feedback_iv);
        problemLayout = findViewById(R.id.problem_layout);
        problemTv = findViewById(R.id.problem_tv);
        contactEt = findViewById(R.id.contact_et);
        submitTv = findViewById(R.id.submit_tv);

        // When the extra is missing, from falls back to 1, the only mode that needs no material
        // id.
        from = getIntent().getIntExtra("from", 1);
        materialId = getIntent().getStringExtra("material_id");
        // Every mode except 1 ties the feedback to a material, so with no material id the return
        // skips the rest of the setup.
        if ((from != 1) && TextUtils.isEmpty(materialId)) {
            Logger.logError("from=MATERIAL_FEEDBACK 或 MATERIAL_SUBMISSION时，需填写素材id");
            finish();
            return;
        }

        // Mode 3 uses its own title and hint and hides the category row, so problemType stays at
        // its default of 1.
        if (from == 3) {
            toolbar.setTitle(R.string.fb_title_bar_text2);
            contentEt.setHint(R.string.fb_please_input_content2);
            problemLayout.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(R.string.fb_title_bar_text);
            contentEt.setHint(R.string.fb_please_input_content);
            // These branches only set the visible label. problemType keeps 1 until the user picks
            // from the dialog.
            if (from == 1) {
                problemTv.setText(R.string.fb_issues);
            } else if (from == 2) {
                problemTv.setText(R.string.fb_unable_to_make);
            } else if (from == 5) {
                contentEt.setHint(R.string.fb_please_input_content_video_report);
                problemTv.setText(R.string.fb_pornography);
            } else if (from == 7) {
                problemType = 1;
                problemTv.setText(R.string.fb_copyright_violation);
            }
        }
        // In mode 7 the arrow is hidden, matching the category row that initListener leaves
        // without a click listener.
        if (from == 7) {
            findViewById(R.id.problemArrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.problemArrow).setVisibility(View.VISIBLE);
        }
        viewModel = ViewModelProviders.of(this).get(FeedbackViewModel.class);
    }

    public final void showImagePicker() {
        // Picks a single image. The result comes back to onActivityResult under request code 168.
        ResourceSelector.with(this).setMaxCount(1)
                .setOptionEnabled(false)
                .setRequestCode(168)
                .start();
    }

    public final void showProblemDialog() {
        List<String> list = null;
        // Mode 2 uses the material list, 5 the video report list, 6 the comment report list, and
        // every other mode the common list. Modes 3 and 7 never get here, because their row is
        // hidden or has no listener.
        int arrayRes = R.array.fb_common_problem_list;
        if (from == 2) {
            arrayRes = R.array.fb_material_problem_list;
        } else if (from == 5) {
            arrayRes = R.array.fb_report_user_video;
        } else if (from == 6) {
            arrayRes = R.array.fb_report_user_comment;
        }
        String[] strings = getResources().getStringArray(arrayRes);
        list = Arrays.asList(strings);
        new ChoiceDialog(this, list).show(problemListener);

    }

    public final void submitFeedback() {
        // The loading view stays until onFeedbackResult hides it when the LiveData delivers a
        // result.
        showLoadingView(getResources().getString(R.string.fb_doing_submit));
        viewModel.submitFeedback(from, contentEt.getText().toString(), problemType, contactEt.getText().toString(), materialId, imagePath);
    }

    /**
     * Maps the dialog position to the problemType sent to the server: positions 0, 1 and 2 give 1,
     * 2 and 3, and any later position, such as 4, gives 9. The chosen text replaces the category
     * label.
     */
    public ChoiceDialog.OnChoiceListener problemListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int index, String text) {
            switch (index) {
                case 0:
                    problemType = 1;
                    break;
                case 1:
                    problemType = 2;
                    break;
                case 2:
                    problemType = 3;
                    break;
                default:
                    problemType = 9;
            }
            problemTv.setText(text);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is parsed whatever the request code. A null or empty list keeps any image
        // chosen before.
        ArrayList<LocalResource> result = ResourceSelector.parseResult(resultCode, data);
        if (null == result || result.size() < 1) {
            return;
        }
        // Only the first resource is used, matching the picker's max count of 1. It is previewed
        // through a file URI.
        imagePath = result.get(0).path;
        feedbackIv.setImageURI(Uri.parse("file://" + imagePath));
    }

    /**
     * Launches this screen with the two extras that initView reads back.
     */
    public static void start(Context context, int from, String materialId) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("material_id", materialId);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Sends clicks to the picker, the category dialog or submit, based on the view id.
        int id = v.getId();
        if (id == R.id.image_layout) {
            showImagePicker();
        } else if (id == R.id.problem_layout) {
            showProblemDialog();
        } else if (id == R.id.submit_tv) {
            submitFeedback();
        }
    }
}
