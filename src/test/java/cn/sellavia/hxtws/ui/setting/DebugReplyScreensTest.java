/*
 * Drives the command-debug and period-scene screens under Robolectric with no ear connected,
 * feeding replies in by posting MdlEventBus events with code 240 and reading what each screen
 * prints. Each post is followed by idling the main looper, so the screen's handler has run before
 * the assertion reads the view text.
 */
package cn.sellavia.hxtws.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sandy.guoguo.babylib.utils.eventbus.EventBusPoster;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.sellavia.diontws.android.R;

/** The debug screens that show what the aid sends, with no ear connected. */
@RunWith(RobolectricTestRunner.class)
public class DebugReplyScreensTest {

    /**
     * Runs every task already queued on the paused main looper, so posted events and click
     * handlers have finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click past the listeners' repeat guard. */
    static void click(android.view.View v) {
        // Moving the looper clock one second ahead lets the click pass the listeners' repeat guard
        // even right after an earlier click; the idle afterwards runs whatever the handler queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        v.performClick();
        idle();
    }

    @Test
    public void commandDebugRefusesEmptyAndUnconnectedShowsRepliesAndClears() {
        CmdDebugActivity a = Robolectric.buildActivity(CmdDebugActivity.class).setup().get();
        EditText cmd = a.findViewById(R.id.etCmd);
        TextView shown = a.findViewById(R.id.tvShowNotify);

        // Whitespace alone counts as empty, so this gets the empty-command toast rather than the
        // not-connected one.
        cmd.setText("  ");
        click(a.findViewById(R.id.tvSend));
        assertEquals("命令不能为空", ShadowToast.getTextOfLatestToast());

        cmd.setText("A5 01 01 01 01 05");
        click(a.findViewById(R.id.tvSend));
        assertEquals("先连接设备", ShadowToast.getTextOfLatestToast());

        // Upper-casing and removing spaces before the check lets the test hold whatever case or
        // spacing the screen uses for the hex bytes.
        EventBusPoster.post(new MdlEventBus(240, new byte[]{(byte) 0xA5, 0x01, 0x04, 0x0B}));
        idle();
        assertTrue(shown.getText().toString().toUpperCase().replace(" ", "").contains("A501040B"));

        click(a.findViewById(R.id.tvClearNotify));
        assertEquals("", shown.getText().toString());
    }

    @Test
    public void periodSceneShowsSceneRepliesByNameAndSkipsOthers() {
        PeriodSceneActivity a = Robolectric.buildActivity(PeriodSceneActivity.class).setup().get();
        TextView shown = a.findViewById(R.id.tvShow);

        // The printed line ends with the reply's last byte as the value and, for 2, the scene name
        // that goes with it.
        EventBusPoster.post(new MdlEventBus(240, new byte[]{(byte) 0xA5, 0x01, 0x04, 0x0B, (byte) 0x82, 0x02}));
        idle();
        String text = shown.getText().toString();
        assertTrue(text, text.endsWith("[数值:2][Noisy]"));

        // another command's reply, a short packet and a level past the names
        EventBusPoster.post(new MdlEventBus(240, new byte[]{(byte) 0xA5, 0x01, 0x01, 0x01, (byte) 0x81, 0x03}));
        EventBusPoster.post(new MdlEventBus(240, new byte[]{(byte) 0xA5, 0x01}));
        idle();
        // Neither the reply to the other command nor the two-byte packet may add anything, so the
        // text stays exactly as before.
        assertEquals(text, shown.getText().toString());
        EventBusPoster.post(new MdlEventBus(240, new byte[]{(byte) 0xA5, 0x01, 0x04, 0x0B, (byte) 0x82, 0x09}));
        idle();
        // A last byte of 9 still prints its value but has no entry among the names, so the name
        // part reads undefined.
        assertTrue(shown.getText().toString().endsWith("[数值:9][undefined]"));
    }
}
