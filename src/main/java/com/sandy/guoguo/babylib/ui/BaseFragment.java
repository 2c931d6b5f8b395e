package com.sandy.guoguo.babylib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import cn.sellavia.diontws.android.R;

/**
 * Base of the tab pages: inflates getLayoutId(), sets the title in its toolbar row, then runs
 * initView(root) and initData() once its activity exists, and receives app events.
 */
public abstract class BaseFragment extends Fragment {
    private View root;

    protected abstract int getLayoutId();

    protected int getTitleResId() {
        return 0;
    }

    /** The id of the title view in the page's toolbar row; 0 is no toolbar. */
    protected int getToolbarId() {
        return R.id.toolbarTitle;
    }

    protected void initView(View root) {
    }

    protected void initData() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutId(), container, false);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View title = getToolbarId() == 0 ? null : root.findViewById(getToolbarId());
        if (title instanceof TextView && getTitleResId() != 0) ((TextView) title).setText(getTitleResId());
        beforeInitView();
        EventBusPoster.register(this);
        initView(root);
        initData();
    }

    /** Runs just before initView(root); MVPBaseFragment creates its presenter here. */
    void beforeInitView() {
    }

    @Override
    public void onDestroy() {
        EventBusPoster.unregister(this);
        super.onDestroy();
    }

    protected <T extends View> T findView(int id) {
        return root.findViewById(id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(MdlEventBus event) {
    }
}
