/*
 * Shows the user's medical history as one row per disease with a yes/no choice, and sends the
 * answers back on save. initView sets up the list over the diseases list and asks the presenter
 * for the history. The loaded reply refills that list in place, and the radio buttons write
 * answers straight into the same objects. clickSave then posts the list and closes the screen once
 * the server answers with code 0.
 */
package cn.sellavia.hxtws.ui.user;

import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlUserMedicalHis;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.user.mvp.presenter.MedicalHistoryPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.MedicalHistoryView;

import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.adapter.recycler.WrapContentLinearLayoutManager;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 病史：每种疾病一行，用户选择是否患过，保存后返回
 */
public class MedicalHistoryActivity extends MVPBaseActivity<MedicalHistoryPresenter> implements MedicalHistoryView {

    /**
     * The adapter shows this list, the load fills it and the save sends it. It is cleared and
     * refilled rather than replaced, so the adapter keeps seeing the same list.
     */
    private final List<MdlUserMedicalHis> diseases = new ArrayList<>();
    private MyRecyclerAdapter<MdlUserMedicalHis> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_medical_history;
    }

    @Override
    protected int getTitleResId() {
        return R.string.medical_history;
    }

    @Override
    protected MedicalHistoryPresenter createPresenter() {
        return new MedicalHistoryPresenter(this);
    }

    @Override
    protected void initView() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);

        RecyclerView listView = findView(R.id.rvMedicalHistory);
        listView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new MyRecyclerAdapter<MdlUserMedicalHis>(this, R.layout.item_medical_history, diseases) {
            @Override
            public void convert(RecyclerViewHolder holder, final MdlUserMedicalHis item, int position) {
                holder.setText(R.id.tvDisease, item.nameOfDisease);
                RadioGroup answerGroup = holder.getView(R.id.rgSuffered);
                // The listener is dropped while the row shows its item's answer, so a reused row
                // does not write into the item it showed before.
                answerGroup.setOnCheckedChangeListener(null);
                // A null answer shows as neither button checked, so an unanswered disease stays
                // unanswered until the user picks one.
                if (item.suffered == null) {
                    answerGroup.clearCheck();
                } else {
                    answerGroup.check(item.suffered ? R.id.rbYes : R.id.rbNo);
                }
                answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any checked id other than rbYes counts as no. The clearCheck above runs
                        // before this listener is set, so it does not turn an unanswered item into
                        // no.
                        item.suffered = checkedId == R.id.rbYes;
                    }
                });
            }
        };
        listView.setAdapter(adapter);

        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        presenter.getMedicalHistory(params);
    }

    /**
     * Sends every disease row with the user's uid, including unanswered rows whose answer is still
     * null.
     */
    public void clickSave(View v) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("list", diseases);
        presenter.saveMedicalHistory(params);
    }

    @Override
    public void onMedicalHistoryLoaded(MdlBaseHttpResp<List<MdlUserMedicalHis>> resp) {
        // A failed or empty reply leaves the current rows as they are. On success the rows are
        // replaced by the server's list, for example 5 rows by 7, and the whole adapter is
        // redrawn.
        if (resp.Code == 0 && resp.Data != null) {
            diseases.clear();
            diseases.addAll(resp.Data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMedicalHistorySaved(MdlBaseHttpResp resp) {
        // Only code 0 shows the success toast and closes the screen; any other code keeps it open
        // with the user's answers intact.
        if (resp.Code == 0) {
            ToastUtil.show(R.string.submit_successful);
            finish();
        }
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }
}
