/*
 * Guides the user through fitting the device. Picking left, right or both ears starts a
 * step-by-step GIF dialog, and when that dialog ends a congratulation dialog is shown. The Next
 * button there and the back action both finish the screen. They open TabActivity with the chosen
 * device type only when the screen was launched with the _FROM_LOGIN extra. The icons for the
 * three choices are scaled to the screen height.
 */
package cn.sellavia.hxtws.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.CongratulationDialog;
import cn.sellavia.hxtws.dialog.ShowGifDialog;
import cn.sellavia.hxtws.ui.tab.TabActivity;

import com.sandy.guoguo.babylib.ui.BaseActivity;

public class UseCourseActivity extends BaseActivity {

    /**
     * Its checked button is the only source of the device type: 0 for left, 1 for right, 2 for
     * both.
     */
    private RadioGroup deviceRadioGroup;
    private ShowGifDialog guideDialog;
    private CongratulationDialog congratulationDialog;

    @Override
    protected int getTitleResId() {
        return R.string.course_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_use_course;
    }

    @Override
    protected void exitActivity() {
        finishAndOpenTabsIfFromLogin();
    }

    @Override
    protected void initView() {
        initToolbar();
        RadioButton leftRbt, rightRbt, doubleRbt;
        leftRbt = findView(R.id.rbLeft);
        rightRbt = findView(R.id.rbRight);
        doubleRbt = findView(R.id.rbDouble);
        DisplayMetrics displayMetrics = StringUtils.getDisplayMetrics(this);
        // Icons are 16% of the screen height with a 384:593 width ratio. At 2000 px high, the
        // height is 320 and the width is (int)(384*320/593) = 207; the binaural icon gets twice
        // the width, 414.
        int height = (int) (0.16 * displayMetrics.heightPixels);
        int width = (int) (384D * height / 593D);

        Drawable ic = getResources().getDrawable(R.drawable.ic_left_ear_disconnected);
        ic.setBounds(0, 0, width, height);
        ResUtil.setCompoundDrawables(leftRbt, null, null, ic, null);

        ic = getResources().getDrawable(R.drawable.ic_right_ear_disconnected);
        ic.setBounds(0, 0, width, height);
        ResUtil.setCompoundDrawables(rightRbt, null, null, ic, null);

        ic = getResources().getDrawable(R.drawable.ic_binaural_disconnected);
        ic.setBounds(0, 0, 2 * width, height);
        ResUtil.setCompoundDrawables(doubleRbt, null, null, ic, null);

        deviceRadioGroup = findView(R.id.rgDevice);
        deviceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Selecting any of the three buttons restarts the guide; other ids, such as -1
                // when the check is cleared, are ignored.
                if (R.id.rbLeft == checkedId || R.id.rbRight == checkedId || R.id.rbDouble == checkedId) {
                    showGuide();
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissCongratulationDialog();
        dismissGuideDialog();
    }

    protected void initToolbar() {
        TextView leftTextView = findView(R.id.toolbarLeft);
        leftTextView.setVisibility(View.VISIBLE);
    }

    private void showGuide() {
        String[] titles = ResUtil.getStringArray(R.array.guide_steps);
        int[] gifResId = new int[]{
                R.drawable.ic_follow_me, R.drawable.gif_guide_1, R.drawable.gif_guide_2, R.drawable.gif_guide_3, R.drawable.gif_guide_3
        };
        // For both ears (type 2), the last title is blanked and the last step shows the
        // second-battery image in place of the repeated GIF.
        int type = getSelectedDeviceType();
        if (2 == type) {
            titles[titles.length - 1] = "";
            gifResId[gifResId.length - 1] = R.drawable.ic_install_battery_another;
            ToastUtil.log("titles:%d gifResId:%d", titles.length, gifResId.length);
        }

        // Closing any earlier guide first keeps repeated selections from stacking dialogs.
        dismissGuideDialog();

        guideDialog = new ShowGifDialog(this, titles, gifResId, new ShowGifDialog.GifFinishListener() {
            @Override
            public void onFinished() {
                showCongratulation();
            }
        });
        guideDialog.show();
    }

    private void showCongratulation() {
        String msg = ResUtil.getString(R.string.completed_selection);
        dismissCongratulationDialog();
        congratulationDialog = new CongratulationDialog(this, msg, new CongratulationDialog.NextListener() {
            @Override
            public void onNext() {
                finishAndOpenTabsIfFromLogin();
            }
        });
        congratulationDialog.show();
    }

    private void finishAndOpenTabsIfFromLogin() {
        // Reached both from back navigation and from the congratulation's Next button.
        boolean fromLogin = getIntent().getBooleanExtra("_FROM_LOGIN", false);
        if (fromLogin) {
            Intent tabIntent = new Intent(this, TabActivity.class);
            tabIntent.putExtra("_DATA ", getSelectedDeviceType());
            startActivity(tabIntent);
        }
        finish();
    }

    private int getSelectedDeviceType() {
        // With no selection (-1), the chain falls through to 0, the same value as left.
        int id = deviceRadioGroup.getCheckedRadioButtonId();
        if (R.id.rbLeft == id) {
            return 0;
        } else if (R.id.rbRight == id) {
            return 1;
        } else if (R.id.rbDouble == id) {
            return 2;
        } else {
            return 0;
        }
    }

    private void dismissGuideDialog() {
        if (null != guideDialog) {
            if (guideDialog.isShowing())
                guideDialog.dismiss();
            guideDialog = null;
        }
    }

    private void dismissCongratulationDialog() {
        if (null != congratulationDialog) {
            if (congratulationDialog.isShowing())
                congratulationDialog.dismiss();
            congratulationDialog = null;
        }
    }
}
