/*
 * Requests one page of test records from record/page and hands the parsed pagination to the view's
 * onRecordsLoaded.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import com.google.gson.reflect.TypeToken;
import com.sandy.guoguo.babylib.entity.MdlPagination;

import java.util.Map;

import cn.sellavia.hxtws.entity.MdlTestRecord;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.TestRecordListView;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;

public class TestRecordListPresenter extends HttpPresenter<TestRecordListView> {

    public TestRecordListPresenter(TestRecordListView view) {
        super(view);
    }

    /** params: "id" = uid, "pageIndex" (from 1), "pageSize" */
    public void loadRecords(Map<String, Object> params) {
        // The anonymous TypeToken keeps the generic type at runtime, so the page's items parse as
        // MdlTestRecord.
        post("record/page", params, new TypeToken<MdlPagination<MdlTestRecord>>() {}.getType(), false,
                TestRecordListView::onRecordsLoaded);
    }
}
