/*
 * Receives one page of test records, as a pagination of MdlTestRecord inside the server reply.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.view;

import cn.sellavia.hxtws.entity.MdlTestRecord;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.entity.MdlPagination;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

public interface TestRecordListView extends BaseView {
    void onRecordsLoaded(MdlBaseHttpResp<MdlPagination<MdlTestRecord>> r);
}
