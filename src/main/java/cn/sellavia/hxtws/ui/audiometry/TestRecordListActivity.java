/*
 * Shows the signed-in user's test records as a paged list with pull to refresh and load more.
 * refreshList and loadNextPage set currentPage and request one page of 20 records through the
 * presenter. onRecordsLoaded replaces the list on page 1 and appends on later pages. records is
 * the list given to both the view and the adapter, so changing it and then calling
 * notifyDataSetChanged updates the rows. Tapping a row opens the detail screen with request code
 * 3. A RESULT_OK reply, which the detail screen sends after a delete, reloads from page 1.
 */
package cn.sellavia.hxtws.ui.audiometry;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.entity.MdlTestRecord;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.audiometry.mvp.presenter.TestRecordListPresenter;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.TestRecordListView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.adapter.recycler.WrapContentLinearLayoutManager;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.entity.MdlPagination;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.widgets.MyRecyclerView;

import hearing.device.sdk.core.BaseCommonConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestRecordListActivity extends MVPBaseActivity<TestRecordListPresenter> implements TestRecordListView {
    private MyRecyclerView<MdlTestRecord> recyclerView;
    private MyRecyclerAdapter<MdlTestRecord> adapter;

    /**
     * Handed to both recyclerView and adapter, so it is changed in place and never replaced.
     */
    private List<MdlTestRecord> records = new ArrayList<>();

    @Override
    protected void initView() {
        initToolbar();
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setDataList(records);
        LinearLayoutManager llm = new WrapContentLinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);
        initAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });

        // The first page loads as soon as the view is built.
        refreshList();
    }

    private void refreshList() {
        currentPage = 1;
        requestPage();

    }

    private void loadNextPage() {
        // totalPage comes from the last successful response. For example, with totalPage 3 and
        // currentPage 3 the user sees load_complete and both spinners stop without a request.
        if (currentPage >= totalPage) {
            ToastUtil.show(R.string.load_complete);
            recyclerView.refreshComplete();
            recyclerView.loadMoreComplete();
        } else {
            currentPage += 1;
            requestPage();
        }
    }

    private void requestPage() {
        Map<String, Object> options = new HashMap<>();
        // The query is keyed by the signed-in user's uid, with the page number and a fixed page
        // size of 20.
        options.put("id", MyApp.instance.getUserInfo().uid);
        options.put("pageIndex", currentPage);
        options.put("pageSize", 20);
        presenter.loadRecords(options);
    }

    private void initAdapter() {
        adapter = new MyRecyclerAdapter<MdlTestRecord>(this, R.layout._item_activity_test_record_list, records) {
            @Override
            public void convert(RecyclerViewHolder holder, MdlTestRecord mdlTestRecord, int position) {
                holder.setText(R.id.tvRecordDate, mdlTestRecord.testTime);
                // An earType matching none of the three constants sets no text on tvType.
                if (TextUtils.equals(BaseCommonConstants.EAR_LEFT, mdlTestRecord.earType)) {
                    holder.setText(R.id.tvType, getString(R.string.ear_left));
                } else if (TextUtils.equals(BaseCommonConstants.EAR_RIGHT, mdlTestRecord.earType)) {
                    holder.setText(R.id.tvType, getString(R.string.ear_right));
                } else if (TextUtils.equals(BaseCommonConstants.EAR_BOTH, mdlTestRecord.earType)) {
                    holder.setText(R.id.tvType, getString(R.string.ear_both));
                }
            }
        };
        adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position) {
                // position includes the list header
                openDetail(position - 1);
            }
        });
    }

    private void openDetail(int position) {
        // Must match the check in onActivityResult, or returning from the detail screen would not
        // refresh the list.
        final int requestCode = 3;
        Intent intent = new Intent(this, TestRecordDetailActivity.class);
        intent.putExtra("_CONTENT", records.get(position));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRecordsLoaded(MdlBaseHttpResp<MdlPagination<MdlTestRecord>> r) {
        // Both spinners are stopped on every response, success or failure.
        recyclerView.loadMoreComplete();
        recyclerView.refreshComplete();
        if (r.Code == 0) {
            List<MdlTestRecord> list = r.Data.List;
            // totalPage is updated before the list is checked, so a response with a null list
            // still changes the page limit.
            totalPage = r.Data.getTotalPager();
            if (list != null) {
                // Page 1 replaces all rows, and later pages append. A null list leaves the rows as
                // they are.
                if (currentPage == 1) {
                    records.clear();
                }
                if (!list.isEmpty()) {
                    records.addAll(list);
                }
            }
            adapter.notifyDataSetChanged();
        } else if (currentPage > 1) {
            // A failed load-more asks for the same page again next time.
            currentPage -= 1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK) {
            refreshList();
        }
    }

    protected void initToolbar() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected int getTitleId() {
        return R.string.test_listen_record;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_record_list;
    }

    @Override
    protected TestRecordListPresenter createPresenter() {
        return new TestRecordListPresenter(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.destroy();
            recyclerView = null;
        }
    }
}
