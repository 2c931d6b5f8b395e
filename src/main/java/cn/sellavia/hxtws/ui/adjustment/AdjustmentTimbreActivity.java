/*
 * Presents a two-column grid of timbre choices, built from a string array and a matching icon
 * list, and highlights at most one of them. Each pick is forwarded to TimbrePresenter. Skip and
 * complete both open a write-to-device dialog before handing off to the presenter. The screen
 * exits at creation when no device is connected or connecting, or when the device is busy, and
 * later when event 249 brings state 2 or 3. Event 247 closes it only after skip or complete was
 * pressed, because finishRequested gates that path; an AudiometryHelper runs from the end of
 * initViews until onDestroy.
 */
package cn.sellavia.hxtws.ui.adjustment;

import hearing.device.sdk.util.AudiometryHelper;
import hearing.device.sdk.util.ConnectionState;
import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.core.EarSide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.android.app.common.listener.BaseClickListener;
import base.android.app.common.utils.MessageUtils;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.VOAdjustmentItem;
import cn.sellavia.hxtws.ui.adjustment.mvp.presenter.TimbrePresenter;
import cn.sellavia.hxtws.ui.adjustment.mvp.view.TimbreView;

import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentTimbreActivity extends MVPBaseActivity<TimbrePresenter> implements TimbreView {

    /**
     * The same list object is given to both the view and the adapter, so they always read the same
     * items.
     */
    private MyRecyclerView<VOAdjustmentItem> recyclerView;
    private MyRecyclerAdapter<VOAdjustmentItem> adapter;
    private List<VOAdjustmentItem> items = new ArrayList<>();

    private AudiometryHelper helper;

    private EarSide side;

    // 当前选中的音色索引
    private int selectedIndex = -1;

    /**
     * Holds the dialog opened by skip or complete; a second click replaces it rather than stacking
     * another on top.
     */
    private WriteParam2DeviceDialog dialog;

    // 已点击跳过或完成
    private boolean finishRequested;

    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so later calls do nothing until a
            // new dialog is assigned.
            dialog = null;
        }
    }

    @Override
    protected TimbrePresenter createPresenter() {
        return new TimbrePresenter(this);
    }

    protected void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void exitActivity() {
        // The test is stopped through the static call before the base class exits, on every path
        // that leaves through exitActivity, including the connection and busy checks.
        AudiometryHelper.stopTest();
        super.exitActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with RESULT_OK removes an item. The index comes from the
        // "_HANDLE_POSITION" int extra, and -1, its default when the extra is absent, leaves the
        // list untouched.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            int index = data.getIntExtra("_HANDLE_POSITION", -1);
            if (index != -1) {
                items.remove(index);
                recyclerView.notifyItemRemoved(items, index);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* 设备未连接上 */
        if (!ConnectionState.isConnected()
                && !ConnectionState.isConnecting()) {
            // Fires only when the device is neither connected nor connecting, so a connection
            // still being set up is let through.
            MessageUtils.showToast(R.string.device_no_connected);
            exitActivity();
        }

        // 设备忙
        if (DeviceBusyChecker.isBusy(this)) {
            // Checked on its own, independently of the connection test above.
            MessageUtils.showToast(R.string.device_busy_can_not_audiometry);
            exitActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // recyclerView stays null until initViews assigns it; the field is cleared after destroy.
        if (recyclerView != null) {
            recyclerView.destroy();
            recyclerView = null;
        }

        dismissDialog();

        releaseHelper();
    }

    @Override
    public void onEventBusMessage(MdlEventBus message) {
        super.onEventBusMessage(message);
        switch (message.eventType) {
            // Ignored until skip or complete sets finishRequested; after that, this event finishes
            // the screen directly.
            case 247:
                // 已点击跳过或完成时才退出
                if (finishRequested) {
                    finish();
                }
                break;
            case 249: // 设备繁忙状态改变
                // message.data is unboxed to int; only states 2 and 3 end the screen, and any
                // other value is ignored.
                final int state = (int) message.data;
                if (state == 2
                        || state == 3) {
                    MessageUtils.logError("设备忙了，不能测听了");
                    MessageUtils.showToast(R.string.device_busy_can_not_audiometry);
                    exitActivity();
                }
                break;
        }
    }

    @Override
    protected void initViews() {
        // 工具栏
        showBackButton();

        recyclerView = findView(R.id.recyclerView);
        recyclerView.setDataList(items);
        // Two columns scrolling vertically, so four items fill two rows.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before initTimbreList runs, because loadTimbreItems calls
        // adapter.notifyDataSetChanged.
        setupAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);

        /* 初始化音色选择列表 */
        initTimbreList();

        /* 读取传入的数据 */
        readIntentExtras();

        // 跳过
        findView(R.id.btnSkip).setOnClickListener(new SkipCompleteClickListener());
        // 完成
        findView(R.id.btnComplete).setOnClickListener(new SkipCompleteClickListener());

        /* 初始化设备辅助类 */
        initHelper();
    }

    @Override
    public void onShowLoading() {
        LoadingHelper.show(AdjustmentTimbreActivity.this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_adjustment_timbre;
    }

    @Override
    public void onHideLoading() {
        LoadingHelper.dismiss(AdjustmentTimbreActivity.this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.adjustment_timbre;
    }

    /**
     * 读取Intent中的数据
     */
    private void readIntentExtras() {
        // The ear side arrives under the "_HANDLE_POSITION" key, the same name that
        // onActivityResult reads an int index from in a returned Intent.
        side = (EarSide) getIntent().getSerializableExtra("_HANDLE_POSITION");
        float[] hearingArray = getIntent().getFloatArrayExtra("EXTRA_HEARING_ARRAY");
        float[] uncomfortableArray = getIntent().getFloatArrayExtra("EXTRA_UNCOMFORTABLE_ARRAY");
        // side is kept in a field because the skip and complete dialog is built from it. Either
        // array is null when its extra is absent.
        presenter.setup(side, hearingArray, uncomfortableArray);
    }

    private void setupAdapter() {
        adapter = new MyRecyclerAdapter<VOAdjustmentItem>(this, R.layout._item_activity_adjustment_timbre, items) {
            @Override
            public void convert(RecyclerViewHolder holder, final VOAdjustmentItem item, int position) {
                holder.setText(R.id.tvItemName, item.name);
                holder.setImageResource(R.id.ivPic, item.resId);
                // item.selected drives the selected state of clMain, so changing the flag shows
                // nothing until that row is refreshed.
                ConstraintLayout clMain = holder.getView(R.id.clMain);
                // 设置 view 的selected
                clMain.setSelected(item.selected);
            }
        };
        adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position) {
                // position - 1 turns the click position into an index in items, so position 1
                // selects items.get(0).
                onItemSelected(position - 1);
            }
        });
    }

    /**
     * Starts at 0, so the first pick is always far outside the 1500 ms window.
     */
    private long lastClickTime = 0;

    /**
     * Rejects a pick made within 1500 ms of the last accepted one, and a rejected pick does not
     * move lastClickTime. For example, after an accepted pick at 1000 ms, a pick at 2200 ms is
     * refused and one at 2600 ms passes.
     */
    private void onItemSelected(int position) {
        // 至少间隔 1500 毫秒
        if (System.currentTimeMillis() - lastClickTime < 1500) {
            MessageUtils.showToast(R.string.click_too_fast);
            return;
        }
        lastClickTime = System.currentTimeMillis();

        // 处理被选中的项
        if (selectedIndex != -1) {
            // The previous row is cleared and redrawn first, so at most one row is shown as
            // selected; reselecting the same row clears it and then sets it again.
            items.get(selectedIndex).selected = false;
            recyclerView.refreshItem(selectedIndex);
        }
        items.get(position).selected = true;
        recyclerView.refreshItem(position);
        selectedIndex = position;
        // selectedIndex is updated before the presenter is told about the pick.
        presenter.selectItem(position);
    }

    private class SkipCompleteClickListener extends BaseClickListener {

        @Override
        public void onViewClick(View v) {
            // Set before the dialog opens so that a later event 247 is allowed to finish the
            // screen.
            finishRequested = true;

            dismissDialog();

            // Any older dialog was closed just above, so only one write dialog is shown; it is
            // built from the side read in readIntentExtras.
            dialog = new WriteParam2DeviceDialog(AdjustmentTimbreActivity.this, side, 8);
            dialog.show();

            // Both buttons share this listener, so the view id decides whether the presenter skips
            // or completes.
            switch (v.getId()) {
                case R.id.btnSkip:
                    presenter.skip();
                    break;
                case R.id.btnComplete:
                    presenter.complete();
                    break;
            }
        }
    }

    /* 以下是本地方法 */

    /**
     * 初始化设备辅助类
     */
    private void initHelper() {
        helper = new AudiometryHelper(this);
        helper.start();
    }

    /**
     * 释放设备辅助类
     */
    private void releaseHelper() {
        // Pairs with initHelper and runs from onDestroy after the dialog has been dismissed.
        helper.stop();
    }

    private void initTimbreList() {

        // currentPage is reset to 1 before the fixed items are loaded.
        currentPage = 1;

        // 加载默认的音色项目
        loadTimbreItems();
    }

    /**
     * 加载默认的音色项目
     */
    private void loadTimbreItems() {
        final String[] names = getResources().getStringArray(R.array.adjustment_timbre);
        // Icons pair with names by position, so the string array may hold at most four names, and
        // the first name gets the soft icon.
        final int[] iconArray = new int[]{
                R.drawable.ic_timbre_item_soft,
                R.drawable.ic_timbre_item_high,
                R.drawable.ic_timbre_item_middle,
                R.drawable.ic_timbre_item_low,
        };
        int index = 0;
        for (String name : names) {
            items.add(new VOAdjustmentItem(iconArray[index], name));
            index++;
        }

        // 刷新
        adapter.notifyDataSetChanged();
    }
}
