/*
 * Forgot-password screen that only supplies its layout and title and makes the toolbar back button
 * visible; it holds no other logic.
 */
package cn.sellavia.hxtws.ui.user;

import android.view.View;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;

/**
 * 忘记密码
 */
public class ForgetInitPwdActivity extends BaseActivity{
    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_init_pwd;
    }

    @Override
    protected int getTitleResId() {
        return R.string.forget_pwd;
    }

    @Override
    protected void initViews() {
        showBackButton();
    }

    /**
     * 显示back按钮
     */
    private void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }
}
