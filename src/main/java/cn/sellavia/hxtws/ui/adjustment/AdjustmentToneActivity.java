/*
 * Runs a tone session. The start button hides itself and calls presenter.start(0), and after that
 * each tile tap asks TonePresenter to play the tone at that index. A main gain slider and a
 * loudness radio group send adjustments to the presenter, and onProgressUpdated fills a bar and a
 * percentage label. Both onTestFinished and onTestAborted stop the test and close the screen. At
 * creation the screen exits when no device is connected or connecting, or when the device is busy,
 * and later when event 249 brings state 2 or 3; an AudiometryHelper runs from the end of initViews
 * until onDestroy.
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.android.app.common.listener.BaseClickListener;
import base.android.app.common.utils.MessageUtils;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.VOAdjustmentItem;
import cn.sellavia.hxtws.ui.adjustment.mvp.presenter.TonePresenter;
import cn.sellavia.hxtws.ui.adjustment.mvp.view.ToneView;

import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AdjustmentToneActivity extends MVPBaseActivity<TonePresenter> implements ToneView {

    private MyRecyclerView<VOAdjustmentItem> recyclerView;
    private MyRecyclerAdapter<VOAdjustmentItem> adapter;

    /**
     * The same list object is given to the view and the adapter, so both read the same items.
     */
    private List<VOAdjustmentItem> items = new ArrayList<>();

    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Its visibility doubles as the started flag: onItemSelected refuses taps while the button is
     * still visible.
     */
    private Button startButton;

    private AudiometryHelper helper;

    /**
     * Read from the Intent in readIntentExtras and passed on to presenter.setup.
     */
    private EarSide side;

    @Override
    protected TonePresenter createPresenter() {
        return new TonePresenter(this);
    }

    protected void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    /**
     * Both outcomes stop the test through the static call and then call finish directly, bypassing
     * exitActivity.
     */
    @Override
    public void onTestFinished() {
        AudiometryHelper.stopTest();
        finish();
    }

    @Override
    public void onTestAborted() {
        AudiometryHelper.stopTest();
        finish();
    }

    /**
     * percent goes unchanged to the bar and the label. A value of 42 shows as "42%", because the
     * doubled percent sign in the format prints a literal one.
     */
    @Override
    public void onProgressUpdated(int percent) {
        progressText.setText(StringUtils.format("%d%%", percent));
        progressBar.setProgress(percent);
    }

    /**
     * Stops the test before the base exit, which covers the connection check, the busy check and
     * event 249.
     */
    @Override
    protected void exitActivity() {
        AudiometryHelper.stopTest();
        super.exitActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with RESULT_OK removes an item; -1, the default when
        // "_HANDLE_POSITION" is missing, changes nothing.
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
            // Reached only when the device is neither connected nor connecting; a connection in
            // progress is let through.
            MessageUtils.showToast(R.string.device_no_connected);
            exitActivity();
        }

        // 设备忙
        if (DeviceBusyChecker.isBusy(this)) {
            MessageUtils.showToast(R.string.device_busy_can_not_audiometry);
            exitActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // recyclerView stays null until initViews assigns it; the field is cleared once destroyed.
        if (recyclerView != null) {
            recyclerView.destroy();
            recyclerView = null;
        }

        releaseHelper();
    }

    @Override
    public void onEventBusMessage(MdlEventBus message) {
        super.onEventBusMessage(message);
        switch (message.eventType) {
            case 249: // 设备繁忙状态改变
                // Only states 2 and 3 end the screen; any other value carried by event 249 is
                // ignored.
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

        progressText = findView(R.id.tvProgress);
        progressBar = findView(R.id.pbProgress);

        // 开始
        startButton = findView(R.id.btnStart);
        startButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // The button hides first, which also unlocks tile taps in onItemSelected, and then
                // start(0) is sent to the presenter.
                startButton.setVisibility(View.GONE);
                presenter.start(0);
            }
        });

        recyclerView = findView(R.id.recyclerView);
        recyclerView.setDataList(items);
        // Two columns scrolling vertically, so seven tiles take four rows.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before initToneList runs, because loadToneItems calls
        // adapter.notifyDataSetChanged.
        setupAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);

        // 主增益
        final TextView mainGainText = findView(R.id.tvMainGain);
        final AppCompatSeekBar mainGainSeekBar = findView(R.id.sbMainGain);
        mainGainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The displayed gain is the bar progress minus 40, so progress 0 reads -40, 40
                // reads 0 and 55 reads 15. The label updates on every move.
                mainGainText.setText(StringUtils.format("主增益：%d", progress - 40));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The presenter gets the same offset value only when a drag ends, so one drag
                // sends one gain change however many steps it passed.
                presenter.setMainGain(seekBar.getProgress() - 40);
            }
        });

        // 响度
        final RadioGroup loudnessGroup = findView(R.id.rgLoudnessLingsId);
        loudnessGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's view id is passed as is, not a position within the group.
                presenter.setLoudness(checkedId);
            }
        });

        /* 初始化音色选择列表 */
        initToneList();

        /* 读取传入的数据 */
        readIntentExtras();

        /* 初始化设备辅助类 */
        initHelper();
    }

    @Override
    public void onShowLoading() {
        LoadingHelper.show(AdjustmentToneActivity.this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_adjustment_tone;
    }

    @Override
    public void onHideLoading() {
        LoadingHelper.dismiss(AdjustmentToneActivity.this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.adjustment_tone;
    }

    /**
     * 读取Intent中的数据
     */
    private void readIntentExtras() {
        side = (EarSide) getIntent().getSerializableExtra("_HANDLE_POSITION");
        float[] hearingArray = getIntent().getFloatArrayExtra("EXTRA_HEARING_ARRAY");
        float[] uncomfortableArray = getIntent().getFloatArrayExtra("EXTRA_UNCOMFORTABLE_ARRAY");
        presenter.setup(side, hearingArray, uncomfortableArray);
    }

    private void setupAdapter() {
        adapter = new MyRecyclerAdapter<VOAdjustmentItem>(this, R.layout._item_activity_adjustment_tone, items) {
            @Override
            public void convert(RecyclerViewHolder holder, VOAdjustmentItem item, int position) {
                holder.setText(R.id.tvItemName, item.name);
                holder.setImageResource(R.id.ivPic, item.resId);
            }
        };
        adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position) {
                // position - 1 turns the click position into an index in items, so position 1
                // plays the tone for items.get(0).
                onItemSelected(position - 1);
            }
        });
    }

    /**
     * Starts at 0, so the first accepted tap is always outside the 1500 ms window.
     */
    private long lastClickTime = 0;

    /**
     * Taps are refused until start has been pressed, and then any tap within 1500 ms of the last
     * accepted one is refused too. A refused tap leaves lastClickTime alone, so a tap accepted at
     * 1000 ms blocks one at 2200 ms but not one at 2600 ms.
     */
    private void onItemSelected(int position) {
        if (startButton.getVisibility() == View.VISIBLE) {
            MessageUtils.showToast(R.string.need_click_start_first);
            return;
        }
        // 至少间隔 1500 毫秒
        if (System.currentTimeMillis() - lastClickTime < 1500) {
            MessageUtils.showToast(R.string.click_too_fast);
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // No row is marked as selected here; the tap only asks the presenter to play the tone at
        // that index.
        presenter.playTone(position);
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
        // Pairs with initHelper; onDestroy is its only caller.
        helper.stop();
    }

    private void initToneList() {
        // currentPage is reset to 1 before the fixed items are loaded.
        currentPage = 1;
        // 加载默认的音色项目
        loadToneItems();
    }

    /**
     * 加载默认的音色项目
     */
    private void loadToneItems() {
        final String[] names = getResources().getStringArray(R.array.adjustment_tone_name);
        // Icons pair with names by position, so the name array may hold at most seven entries, and
        // the last icon goes with the seventh name.
        final int[] iconArray = new int[]{
                R.drawable.ic_hear_item_i,
                R.drawable.ic_hear_item_a,
                R.drawable.ic_hear_item_s,
                R.drawable.ic_hear_item_sh,
                R.drawable.ic_hear_item_ma,
                R.drawable.ic_hear_item_u,
                R.drawable.ic_hear_item_none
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
