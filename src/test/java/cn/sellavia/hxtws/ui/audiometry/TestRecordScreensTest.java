/*
 * Robolectric tests of the test-record list and detail screens, against a local server holding
 * records for one signed-in user. The list loads one page at a time as it is scrolled to the end.
 * A row opens the detail for a result, and a confirmed delete there returns RESULT_OK, which makes
 * the list reload from its first page. The second test stops the server during a load-more and
 * checks that the same page is fetched once the server is back.
 */
package cn.sellavia.hxtws.ui.audiometry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.host.BackendServer;
import cn.sellavia.hxtws.ui.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestRecordScreensTest {
    private BackendServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static void scrollToEnd(RecyclerView rv) {
        // Jumps to the last item and idles so the layout settles before the idle scroll state is
        // reported.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // scrollToPosition moves without a scroll gesture, so the idle state is reported by hand
        // before idling again.
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String signIn() throws Exception {
        server = Screens.startServer();
        // Signs in through the server and keeps the user id that the records are added under.
        return Screens.signIn(server, "13900000001").uid;
    }

    /**
     * Builds one threshold per frequency for the left ear ("1"); the arguments must hold at least
     * four values.
     */
    private static List<Map<String, Object>> leftEar(int... db) {
        List<Map<String, Object>> details = new ArrayList<>();
        int[] f = {500, 1000, 2000, 4000};
        for (int i = 0; i < f.length; i++) {
            Map<String, Object> d = new HashMap<>();
            d.put("leftRight", "1");
            d.put("frequency", f[i]);
            d.put("auditoryThreshold", db[i]);
            details.add(d);
        }
        return details;
    }

    @Test
    public void listPagesOpensDetailAndReloadsAfterConfirmedDelete() throws Exception {
        String uid = signIn();
        List<String> ids = new ArrayList<>();
        // Adds 25 records, each with its own date, so each can be told apart by its date.
        for (int i = 0; i < 25; i++) ids.add(server.addRecord(uid, "1", "2024-02-" + (i + 1), leftEar(30, 40, 50, 60)));
        TestRecordListActivity list = Robolectric.buildActivity(TestRecordListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The adapter holds one item ahead of the records, so 21 is a first page of 20 and 26 is
        // all 25.
        Screens.until(() -> rv.getAdapter().getItemCount() == 21);

        scrollToEnd(rv);
        Screens.until(() -> rv.getAdapter().getItemCount() == 26);
        scrollToEnd(rv);
        // Once all records are loaded, scrolling to the end asks for nothing more and shows the
        // load-complete toast.
        assertEquals(list.getString(R.string.load_complete), ShadowToast.getTextOfLatestToast());

        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the first record, since position 0 is the leading item.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(1);
        assertEquals(list.getString(R.string.ear_left), ((TextView) row.itemView.findViewById(R.id.tvType)).getText().toString());
        row.itemView.performClick();
        // The detail is opened for a result, which is what lets the list learn of a delete.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;

        TestRecordDetailActivity detail = Robolectric.buildActivity(TestRecordDetailActivity.class, open).setup().get();
        TextView db = detail.findViewById(R.id.tvLeftResultDB);
        assertEquals(View.VISIBLE, db.getVisibility());
        // The stored thresholds 30, 40, 50 and 60 have a mean of 45, the value shown. The
        // right-ear value stays hidden because the record holds only left-ear data.
        assertEquals("45dB", db.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.tvRightResultDB).getVisibility());

        detail.findViewById(R.id.btnDel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CommonDialog) confirm).leftButton.performClick();
        assertTrue(!confirm.isShowing() && !detail.isFinishing());
        // A second of main-looper time passes before delete is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        detail.findViewById(R.id.btnDel).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).rightButton.performClick();
        Screens.until(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // Handing that result back makes the list reload its first page.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        Screens.until(() -> rv.getAdapter().getItemCount() == 21);
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView date = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRecordDate);
        // The first row now holds the record added second to last, so the one deleted was the
        // newest record, at the top.
        assertEquals("2024-02-24", date.getText().toString());
    }

    @Test
    public void failedLoadMoreAsksForThatPageAgain() throws Exception {
        String uid = signIn();
        for (int i = 0; i < 25; i++) server.addRecord(uid, "1", "2024-03-" + (i + 1), leftEar(30, 40, 50, 60));
        TestRecordListActivity list = Robolectric.buildActivity(TestRecordListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        Screens.until(() -> rv.getAdapter().getItemCount() == 21);
        // With the server down, the load-more fails and shows a toast.
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(rv);
        Screens.until(() -> ShadowToast.shownToastCount() > toasts);
        // The server restarts on its old port, so the address already in use reaches it again. The
        // next scroll to the end asks for the same page, and the rest arrives.
        server.start(server.port());
        scrollToEnd(rv);
        Screens.until(() -> rv.getAdapter().getItemCount() == 26);
    }
}
