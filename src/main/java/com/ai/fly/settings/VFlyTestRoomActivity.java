/*
 * Screen built from test_room_activity with a toolbar and one bottom button whose clicks reach
 * onClick, which takes no action. It supplies null as its loading view and passes activity results
 * straight to the base class.
 */
package com.ai.fly.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.ai.fly.biz.base.BizBaseActivity;

import loading.LoadingView;

import org.jetbrains.annotations.NotNull;

public class VFlyTestRoomActivity extends BizBaseActivity implements View.OnClickListener {

    public Button bottomButton;

    @Override
    public int getLayoutId() {
        return R.layout.test_room_activity;
    }

    @Override
    public void initView(@org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // The base initView runs before the views are looked up.
        super.initView(savedInstanceState);
        bottomButton = findViewById(R.id.bottom_btn1);
        bottomButton.setOnClickListener(this);
        initToolbar(findViewById(R.id.toolbarView));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }


    @NotNull
    @Override
    public LoadingView createLoadingView() {
        return null;
    }
}
