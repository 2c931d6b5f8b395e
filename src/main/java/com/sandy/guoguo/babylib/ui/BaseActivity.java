package com.sandy.guoguo.babylib.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import base.android.app.common.utils.PermissionHelper;
import base.android.app.common.utils.ResUtil;
import cn.sellavia.diontws.android.R;

/**
 * Base of every screen: inflates getLayoutId(), binds the toolbar row (toolbarLeft runs the back
 * hook, toolbarTitle shows the title), receives app events in onEventBusMessage, and routes
 * permission answers to onPermissionGranted/onPermissionDenied.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected TextView toolbarTitle;
    protected int currentPage, totalPage;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        toolbarTitle = findViewById(R.id.toolbarTitle);
        View left = findViewById(R.id.toolbarLeft);
        if (left != null) left.setOnClickListener(v -> exitActivity());
        int titleRes = getTitleResId();
        if (toolbarTitle != null && titleRes != 0) toolbarTitle.setText(titleRes);
        initStatusBar();
        beforeInitView();
        EventBusPoster.register(this);
        initView();
    }

    /** Runs just before initView(); MVPBaseActivity creates its presenter here. */
    void beforeInitView() {
    }

    @Override
    protected void onDestroy() {
        EventBusPoster.unregister(this);
        super.onDestroy();
    }

    /** The toolbar title; 0 is none. */
    protected int getTitleResId() {
        return getTitleId();
    }

    protected int getTitleId() {
        return 0;
    }

    protected void setTitleRes(int resId) {
        if (toolbarTitle != null) toolbarTitle.setText(resId);
    }

    protected void setTitleText(int resId) {
        setTitleRes(resId);
    }

    protected void initView() {
        initViews();
    }

    protected void initViews() {
    }

    protected void initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(ResUtil.getColor(R.color.colorPrimaryDark));
    }

    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus event) {
    }

    public void onPermissionGranted(int requestCode) {
    }

    public void onPermissionDenied(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionHelper.allGranted(grantResults)) onPermissionGranted(requestCode);
        else onPermissionDenied(requestCode);
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * The back hook: a toolbarLeft click and the back key both land here. A screen that must not
     * leave yet overrides it and returns without calling super.
     */
    protected void exitActivity() {
        finish();
    }
}
