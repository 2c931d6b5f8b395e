/*
 * Shows the about-and-help settings page. initView fills the version label from the installed
 * package's versionName and gives each of the three entries its own new AboutClickListener.
 * Tapping the about entry opens AboutUsActivity inside the app. The service agreement and privacy
 * policy entries each build an ACTION_VIEW intent for a URL read from string resources and start
 * it.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.util.DeviceBusyChecker;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;

import base.android.app.common.utils.ResUtil;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;

public class AboutAndHelpActivity extends BaseActivity {

    // 显示后退按钮
    private void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }



    @Override
    protected void initView() {

        showBackButton();

        //显示版本号
        ( (TextView) findView(R.id.tvVersion)).setText(ResUtil.getFormattedString(R.string.version, DeviceBusyChecker.getPackageInfo(this).versionName));
        findView(R.id.tvAbout).setOnClickListener(new AboutClickListener());
        //用户服务协议
        findView(R.id.tvServiceAgreement).setOnClickListener(new AboutClickListener());
        //隐私政策协议
        findView(R.id.tvPrivacyAgreement).setOnClickListener(new AboutClickListener());

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_and_help;
    }

    @Override
    protected int getTitleResId() {
        return R.string.about_and_help;
    }



    /**
     * Picks the action by the clicked view's id, so one class serves all three entries. A view
     * with any other id reaches default and does nothing.
     */
    private class AboutClickListener extends ViewClickListener{
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.tvAbout://进入关于我们页面
                    startActivity(new Intent(AboutAndHelpActivity.this, AboutUsActivity.class));
                    break;
                case R.id.tvServiceAgreement://进入用户服务协议页面
                    //弹出浏览器
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The address is read from a string resource at click time, so it can change
                    // per locale or resource set without touching this code. Uri.parse only wraps
                    // the text and does not reject a malformed value.
                    Uri serviceUrl = Uri.parse(ResUtil.getString(R.string.server_agreement_url));
                    intent.setData(serviceUrl);
                    startActivity(intent);
                    break;
                case R.id.tvPrivacyAgreement://进入隐私政策协议页面
                    //弹出浏览器
                    Intent privacyIntent = new Intent();
                    privacyIntent.setAction(Intent.ACTION_VIEW);
                    Uri privacyUrl = Uri.parse(ResUtil.getString(R.string.privacy_agreement_url));
                    privacyIntent.setData(privacyUrl);
                    startActivity(privacyIntent);
                    break;
                default:
                    break;

            }
        }
    }
}
