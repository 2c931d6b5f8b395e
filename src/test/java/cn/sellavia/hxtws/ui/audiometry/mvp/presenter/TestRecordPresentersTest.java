/*
 * Tests that the record list comes back in pages, newest first, and that deleting a record through
 * the detail presenter removes it from later pages. The test signs in on a fresh server and adds
 * 25 records to it directly. It then pages the list 20 at a time, deletes the newest record and
 * pages again. Both presenters report to the same recording view.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.entity.MdlPagination;
import com.sandy.guoguo.babylib.http.HttpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlTestRecord;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.TestRecordDetailView;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.TestRecordListView;
import cn.sellavia.hxtws.ui.mvp.presenter.RecordingView;
import cn.sellavia.hxtws.ui.user.mvp.presenter.LoginPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.LoginView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TestRecordPresentersTest {
    private BackendServer server;
    private final RecordingView rec = new RecordingView();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Unlike the static helper in the result tests, this keeps the server in the field, so
     * tearDown stops it, and it returns the uid without saving it anywhere.
     */
    private String signIn() throws Exception {
        server = new BackendServer().start(0);
        HttpManager.getInstance().setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        LoginPresenter login = new LoginPresenter(rec.as(LoginView.class));
        Map<String, Object> p = new HashMap<>();
        p.put("cellPhoneNo", "13900000000");
        login.getPhoneCheckCode(p);
        rec.await("onCheckCodeSent");
        p.put("channel", 1);
        p.put("verificationCode", server.lastCode("13900000000"));
        login.loginByCheckCode(p);
        return rec.<MdlLoginResponse>await("onPhoneLoginResult").Data.getId();
    }

    /**
     * Each call awaits the next onRecordsLoaded not yet consumed, because await blanks the name it
     * finds; the same reply is never returned twice.
     */
    private MdlPagination<MdlTestRecord> page(TestRecordListPresenter list, String uid, int index) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("id", uid);
        p.put("pageIndex", index);
        p.put("pageSize", 20);
        list.loadRecords(p);
        MdlBaseHttpResp<MdlPagination<MdlTestRecord>> resp = rec.await("onRecordsLoaded");
        assertEquals(0, resp.Code);
        return resp.Data;
    }

    @Test
    public void recordsComePagedAndDeletedOnesAreGone() throws Exception {
        String uid = signIn();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // Records are added on the server side and skip the app; the returned ids keep
            // insertion order.
            ids.add(server.addRecord(uid, "L", "2024-01-" + (i + 1), new ArrayList<>()));
        }
        TestRecordListPresenter list = new TestRecordListPresenter(rec.as(TestRecordListView.class));
        MdlPagination<MdlTestRecord> first = page(list, uid, 1);
        // 25 records at a page size of 20 give 20 on page 1, 5 on page 2 and 2 pages in total.
        assertEquals(20, first.List.size());
        assertEquals(2, first.getTotalPager());
        // The last record added, index 24, is listed first.
        assertEquals(ids.get(24), first.List.get(0).id);
        assertEquals(5, page(list, uid, 2).List.size());

        TestRecordDetailPresenter detail = new TestRecordDetailPresenter(rec.as(TestRecordDetailView.class));
        Map<String, Object> p = new HashMap<>();
        p.put("id", ids.get(24));
        detail.deleteRecord(p);
        assertEquals(0, rec.await("onDeleteResult").Code);
        // With 24 records left, page 1 starts at index 23 and page 2 holds 4.
        first = page(list, uid, 1);
        assertEquals(ids.get(23), first.List.get(0).id);
        assertEquals(4, page(list, uid, 2).List.size());
    }
}
