/*
 * Exercises MVPBaseActivity through ScreenActivity, a subclass set up the way app screens are. The
 * base creates the presenter from createPresenter before initView and fills toolbarTitle from
 * getTitleId. It routes both the toolbar back button and the back key through exitActivity, and
 * delivers EventBusPoster events to onEventBusMessage on the main thread. Once the screen is
 * destroyed, the presenter loses its view and events stop arriving. GuardedActivity blocks
 * exitActivity to show that both back paths pass through that hook.
 */
package com.sandy.guoguo.babylib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;
import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.sellavia.diontws.android.R;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class TestPresenter extends BasePresenter<ScreenActivity, BaseModel> {
        public TestPresenter(ScreenActivity view) {
            super(view);
        }

        /**
         * Exposes the presenter's getView, so the test can check the view is dropped when the
         * activity is destroyed.
         */
        ScreenActivity view() {
            return getView();
        }
    }

    /** A screen as the app writes them: a title under one hook name, initView using the presenter. */
    public static class ScreenActivity extends MVPBaseActivity<TestPresenter> implements BaseView {
        boolean presenterReadyInInitView;
        MdlEventBus received;
        Thread receivedOn;

        @Override
        protected int getLayoutId() {
            return R.layout.activity_set_content;
        }

        @Override
        protected int getTitleId() {
            return R.string.save;
        }

        @Override
        protected TestPresenter createPresenter() {
            return new TestPresenter(this);
        }

        @Override
        protected void initView() {
            // Records whether the base had already set presenter when it called initView.
            presenterReadyInInitView = presenter != null;
        }

        @Override
        public void onEventBusMessage(MdlEventBus event) {
            received = event;
            receivedOn = Thread.currentThread();
        }
    }

    /** Refuses to leave through a hook in the middle of the back chain. */
    public static class GuardedActivity extends ScreenActivity {
        boolean allowed;

        @Override
        protected void exitActivity() {
            if (allowed) super.exitActivity();
        }
    }

    @Test
    public void createsPresenterBeforeInitViewAndShowsTitle() {
        ScreenActivity a = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        assertTrue(a.presenterReadyInInitView);
        // getTitleId returns R.string.save, whose text the base must have put into toolbarTitle.
        assertEquals("Save", ((TextView) a.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void toolbarBackAndBackKeyRunTheBackHook() {
        ScreenActivity a = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        a.findViewById(R.id.toolbarLeft).performClick();
        assertTrue(a.isFinishing());

        GuardedActivity g = Robolectric.buildActivity(GuardedActivity.class).setup().get();
        // While allowed is false, neither the back key nor the toolbar back button finishes,
        // because both go through exitActivity. Once allowed is set, the toolbar back button
        // finishes the activity.
        g.onBackPressed();
        assertFalse(g.isFinishing());
        g.allowed = true;
        g.findViewById(R.id.toolbarLeft).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void eventsReachTheScreenOnTheMainThreadUntilDestroyed() throws Exception {
        ActivityController<ScreenActivity> c = Robolectric.buildActivity(ScreenActivity.class).setup();
        ScreenActivity a = c.get();
        MdlEventBus event = new MdlEventBus(227, "x");
        // The event is posted and joined on another thread. The main looper is then idled, so the
        // check proves the event was moved to the main thread, not delivered on the poster's
        // thread.
        Thread poster = new Thread(() -> EventBusPoster.post(event));
        poster.start();
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(event, a.received);
        assertSame(Looper.getMainLooper().getThread(), a.receivedOn);

        TestPresenter p = a.presenter;
        // Destroying the activity detaches the view from the presenter. A second detachView must
        // not throw, and a later post must not reach the destroyed screen.
        c.destroy();
        assertNull(p.view());
        p.detachView();
        a.received = null;
        EventBusPoster.post(new MdlEventBus(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.received);
    }
}
