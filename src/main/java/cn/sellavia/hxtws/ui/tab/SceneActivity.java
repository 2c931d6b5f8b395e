/*
 * Lets the user pick a listening scene and writes it to each connected ear. loadScenes builds the
 * list and marks the scene the device reports, preferring the right ear. A tap asks the presenter
 * for a switch object per connected ear and writes parameter 776 through DeviceCommands under a
 * progress dialog. Event 247 during a pending write counts as completion, and the presenter then
 * saves the scene. Leaving after a change offers to restore the scenes held in SceneStore's map;
 * the restore uses the same write path, and the screen closes once the save response succeeds.
 */
package cn.sellavia.hxtws.ui.tab;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.ProfileManager;
import hearing.device.sdk.core.ProfileValue;
import hearing.device.sdk.core.SceneStore;
import hearing.device.sdk.util.ConnectionState;

import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlScene;
import cn.sellavia.hxtws.entity.VOSwitchSceneObj;
import cn.sellavia.hxtws.ui.tab.mvp.presenter.ScenePresenter;
import cn.sellavia.hxtws.ui.tab.mvp.view.SceneView;

import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.adapter.recycler.WrapContentLinearLayoutManager;
import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;
import com.sandy.guoguo.babylib.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SceneActivity extends MVPBaseActivity<ScenePresenter> implements SceneView {
    private List<MdlScene> sceneList = new ArrayList<>();
    private MyRecyclerView<MdlScene> recyclerView;
    private MyRecyclerAdapter<MdlScene> adapter;
    /**
     * Set only by selectScene and never reset, so once any scene is chosen, every exit through
     * exitActivity goes through the restore dialog.
     */
    private boolean hasSceneChanged;
    /**
     * Value of the selected scene, not its list index. It is -1 when no connected ear's profile
     * was found, and 0 triggers the extra confirmation in onSceneClick.
     */
    private int lastSceneVal = -1;
    /**
     * Scene being written; -1 marks the restore path, which onHttpResult and onWriteSuccess both
     * test.
     */
    private int selectedSceneVal = 0;

    private CommonDialog confirmDialog;
    /**
     * Write batch with one object per connected ear, left before right; it is cleared only in
     * onWriteSuccess.
     */
    private List<VOSwitchSceneObj> pendingObjs = new ArrayList<>();
    private WriteParam2DeviceDialog writeDialog;
    private boolean isWriting;
    /**
     * Per-ear scenes from SceneStore, read after the list is built and used only to build restore
     * objects.
     */
    private ArrayMap<EarSide, Integer> sceneMap = null;

    @Override
    protected ScenePresenter createPresenter() {
        return new ScenePresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene;
    }

    protected void initCloseButton() {
        findViewById(R.id.tvClose).setOnClickListener(new CloseClickListener());
    }

    @Override
    public void onHttpResult(MdlBaseHttpResp baseResp) {
        if (baseResp.Code == 0) {
            // A successful response closes the screen only on the restore path; after a normal
            // scene save the user stays on the list.
            if (selectedSceneVal == -1) {
                super.exitActivity();
            }
        }
    }

    @Override
    protected void exitActivity() {
        if (hasSceneChanged) {
            showChangeSceneDialog();
        } else {
            super.exitActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            // Releases the list view, then drops both dialogs so neither outlives the activity.
            recyclerView.destroy();
            recyclerView = null;
        }

        dismissWriteDialog();
        dismissConfirmDialog();
    }

    @Override
    public void onEventBusMessage(MdlEventBus eventMessage) {
        super.onEventBusMessage(eventMessage);

        // A 247 event counts only while a batch is in flight, and a single event completes the
        // whole batch whatever the number of ears.
        if (eventMessage.eventType == 247 && isWriting) {
            onWriteSuccess();
        }
    }

    @Override
    protected void initView() {
        initCloseButton();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setDataList(sceneList);
        WrapContentLinearLayoutManager linearLayoutManager =
                new WrapContentLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        initAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
        // The "_FROM_SETTING" extra decides whether scenes 1 to 3 are listed.
        loadScenes(getIntent().getBooleanExtra("_FROM_SETTING", false));
        sceneMap = SceneStore.getSceneMap();
    }

    private void showChangeSceneDialog() {
        dismissConfirmDialog();
        confirmDialog = new CommonDialog(this, ResUtil.getString(R.string.notice), ResUtil.getString(R.string.change_scene_notice), new CommonDialog.OnDialogClickListener() {
            @Override
            public void onCancel() {
                dismissConfirmDialog();
                // Calls the parent's exit directly so this override does not reopen the dialog;
                // nothing is restored.
                SceneActivity.super.exitActivity();
            }

            @Override
            public void onConfirm() {
                // Marks the restore path before queuing. If no ear is connected or no restore
                // object is built, nothing is written and the screen stays open.
                selectedSceneVal = -1;
                VOSwitchSceneObj obj;

                if (ConnectionState.isLeftConnected()) {
                    obj = presenter.buildRestoreObj(sceneMap, EarSide.Left);
                    if (obj != null) {
                        pendingObjs.add(obj);
                    }
                }

                if (ConnectionState.isRightConnected()) {
                    obj = presenter.buildRestoreObj(sceneMap, EarSide.Right);
                    if (obj != null) {
                        pendingObjs.add(obj);
                    }
                }

                if (!pendingObjs.isEmpty()) {
                    writeSceneParams();
                }

                dismissConfirmDialog();
            }
        });
        confirmDialog.show();
        // Buttons are restyled after show(): left closes without restoring, right restores.
        confirmDialog.leftButton.setTextColor(ResUtil.getColor(R.color.black));
        confirmDialog.leftButton.setText(R.string.close);
        confirmDialog.rightButton.setText(R.string.recover);
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    private void dismissWriteDialog() {
        if (writeDialog != null) {
            if (writeDialog.isShowing()) {
                writeDialog.dismiss();
            }
            writeDialog = null;
        }
    }

    private void onSceneClick(int index) {
        MdlScene scene = sceneList.get(index);
        ToastUtil.log("lastSceneVal:%d scene.val:%d", lastSceneVal, scene.val);
        // Tapping the scene already selected does nothing. Leaving scene 0 needs confirmation
        // first, and cancelling leaves the selection unchanged.
        if (lastSceneVal == scene.val) {
            return;
        }

        if (lastSceneVal == 0) {
            dismissConfirmDialog();
            confirmDialog = new CommonDialog(this, ResUtil.getString(R.string.notice), ResUtil.getString(R.string.scene_from_default_2_other_notice), new CommonDialog.OnDialogClickListener() {
                @Override
                public void onCancel() {
                    dismissConfirmDialog();
                }

                @Override
                public void onConfirm() {
                    selectScene(index);
                    dismissConfirmDialog();
                }
            });
            confirmDialog.show();
        } else {
            selectScene(index);
        }
    }

    /**
     * Scene values are positions in the full string array, while the list may skip values 1 to 3,
     * so the list index must be searched. Example: without auto scenes the list holds values 0 and
     * 4, so value 4 is at index 1. An unknown value returns 0.
     */
    private int findSceneIndex(int sceneVal) {
        int index = 0;
        for (int i = 0; i < sceneList.size(); ++i) {
            if (sceneList.get(i).val == sceneVal) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void selectScene(int index) {
        hasSceneChanged = true;
        final MdlScene scene = sceneList.get(index);
        // The write is queued before the checkmarks move, so the list shows the new scene while
        // the write is still pending.
        applySceneParams(scene.val);
        // The old checkmark is cleared only when a previous scene is known; with -1 nothing is
        // unselected.
        if (lastSceneVal > -1) {
            int lastIndex = findSceneIndex(lastSceneVal);
            sceneList.get(lastIndex).selected = false;
            recyclerView.refreshItem(lastIndex);
        }
        scene.selected = true;
        recyclerView.refreshItem(index);
        lastSceneVal = scene.val;
    }

    private void initAdapter() {
        adapter = new MyRecyclerAdapter<MdlScene>(this, R.layout._item_activity_scene,
                sceneList) {
            @Override
            public void convert(RecyclerViewHolder holder, MdlScene mdlScene,
                                 int position) {
                ImageView ivImg = holder.getView(R.id.ivSelected);
                ivImg.setSelected(mdlScene.selected);
                holder.setImageResource(R.id.ivPic, mdlScene.picResId);
                holder.setText(R.id.tvName, StringUtils.buildSpannable(
                        mdlScene.name + '\n',
                        mdlScene.desc,
                        R.dimen.font_20,
                        R.dimen.font_16,
                        R.color.black,
                        R.color.gray5));
            }
        };
        adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View view,
                                      int position) {
                // The click position is one ahead of the sceneList index, so it is shifted down
                // before the lookup.
                onSceneClick(position - 1);
            }
        });
    }

    /**
     * The right ear's ascState wins when both ears are connected; the left ear is used only when
     * the right one is not.
     */
    private void loadScenes(boolean showAuto) {
        if (ConnectionState.isRightConnected()) {
            ProfileValue modelRight = ProfileManager.getInstance().getProfile(EarSide.Right);
            if (modelRight != null) {
                lastSceneVal = modelRight.ascState;
            }
        } else if (ConnectionState.isLeftConnected()) {
            ProfileValue modelLeft = ProfileManager.getInstance().getProfile(EarSide.Left);
            if (modelLeft != null) {
                lastSceneVal = modelLeft.ascState;
            }
        }

        int[] resIds = new int[] {
                R.drawable.ic_scene_item_common,
                R.drawable.ic_scene_item_auto,
                R.drawable.ic_scene_item_noisy,
                R.drawable.ic_scene_item_wind_noise,
                R.drawable.ic_scene_item_tv,
        };

        String[] names = ResUtil.getStringArray(R.array.algorithm_state_asc);
        String[] descs = ResUtil.getStringArray(R.array.algorithm_state_asc_desc);

        MdlScene scene = null;
        for (int i = 0; i < names.length; ++i) {
            // Index i becomes the scene value. Without showAuto only index 0 and indices above 3
            // are kept, so five names give the values 0 and 4.
            if (showAuto || i < 1 || i > 3) {
                scene = new MdlScene(names[i], descs[i], resIds[i], i, (i == lastSceneVal));
                sceneList.add(scene);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void writeSceneParams() {
        isWriting = true;

        VOSwitchSceneObj obj;
        // The first ear opens the progress dialog for its side, and later ears get prepareWrite
        // before their setParameter. Every object is sent as parameter 776 with its sceneIndex,
        // all in one pass with no wait between ears.
        for (int i = 0; i < pendingObjs.size(); i++) {
            obj = pendingObjs.get(i);
            if (i == 0) {
                dismissWriteDialog();
                writeDialog = new WriteParam2DeviceDialog(this, obj.side, 1);
                writeDialog.show();
            } else {
                DeviceCommands.prepareWrite(obj.side);
            }
            DeviceCommands.setParameter(obj.side, 776, obj.sceneIndex);
        }
    }

    /**
     * Adds to pendingObjs rather than replacing it, and writes only when at least one ear produced
     * an object.
     */
    private void applySceneParams(int sceneVal) {
        selectedSceneVal = sceneVal;
        VOSwitchSceneObj obj;

        if (ConnectionState.isLeftConnected()) {
            obj = presenter.buildSwitchObj(EarSide.Left, sceneVal);
            if (obj != null) {
                pendingObjs.add(obj);
            }
        }

        if (ConnectionState.isRightConnected()) {
            obj = presenter.buildSwitchObj(EarSide.Right, sceneVal);
            if (obj != null) {
                pendingObjs.add(obj);
            }
        }

        if (!pendingObjs.isEmpty()) {
            writeSceneParams();
        }
    }

    private void onWriteSuccess() {
        // Cleared first, so a repeated 247 event is ignored by onEventBusMessage and this method
        // does not run twice.
        isWriting = false;
        ToastUtil.log("写入切换场景参数完成了。。。");

        ToastUtil.show(R.string.handle_success);

        // On the restore path selectedSceneVal is -1; the restored scene (right ear last) is saved.
        int sceneVal = selectedSceneVal == -1 ? pendingObjs.get(pendingObjs.size() - 1).sceneIndex : selectedSceneVal;
        // Cleared only after the scene value has been read, because the restore path takes that
        // value from the batch.
        pendingObjs.clear();

        dismissWriteDialog();

        // On the restore path the matching successful response closes the screen.
        presenter.saveScene(sceneVal);
    }

    private class CloseClickListener extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            if (v.getId() == R.id.tvClose) {
                exitActivity();
            }
        }
    }

}
