/*
 * Checks three utilities under Robolectric's paused main looper: the handler from HandlerHolder,
 * which runs a Runnable carried in a message's obj, ValidateUtil's phone and email patterns, and
 * CountdownTimer's ticks. Time moves only through idleFor, so each delay is checked to the
 * millisecond.
 */
package base.android.app.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void handlerRunsTheMessageRunnableUnlessRemoved() {
        AtomicInteger runs = new AtomicInteger();
        Handler h = HandlerHolder.getHandler();
        Message kept = h.obtainMessage();
        kept.what = 11;
        // The handler is expected to run the Runnable in obj. The removed message adds 100, so if
        // it still ran the count would read 101 instead of 1.
        kept.obj = (Runnable) runs::incrementAndGet;
        h.sendMessageDelayed(kept, 6000);
        Message removed = HandlerHolder.getHandler().obtainMessage();
        removed.what = 12;
        removed.obj = (Runnable) () -> runs.addAndGet(100);
        h.sendMessageDelayed(removed, 6000);
        h.removeMessages(12);

        // 5999 ms is one short of the 6000 ms delay, so nothing may have run yet; the next
        // millisecond reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, runs.get());
    }

    @Test
    public void phoneNumbersAreMainlandMobiles() {
        // Only eleven digits with a leading 1 pass. Another first digit, ten or twelve digits, a
        // letter and null all fail.
        assertTrue(ValidateUtil.isPhoneNumber("13800138000"));
        assertFalse(ValidateUtil.isPhoneNumber("23800138000"));
        assertFalse(ValidateUtil.isPhoneNumber("1380013800"));
        assertFalse(ValidateUtil.isPhoneNumber("138001380001"));
        assertFalse(ValidateUtil.isPhoneNumber("1380013800a"));
        assertFalse(ValidateUtil.isPhoneNumber(null));
    }

    @Test
    public void emailsNeedNameDomainAndSuffix() {
        assertTrue(ValidateUtil.isEmail("li.ming+aid@mail.example.cn"));
        // A domain without a dotted suffix, an empty name, a space, bare digits and null are each
        // rejected.
        assertFalse(ValidateUtil.isEmail("li.ming@example"));
        assertFalse(ValidateUtil.isEmail("@example.com"));
        assertFalse(ValidateUtil.isEmail("li ming@example.com"));
        assertFalse(ValidateUtil.isEmail("13800138000"));
        assertFalse(ValidateUtil.isEmail(null));
    }

    @Test
    public void countdownCountsInTheCallersUnit() {
        StringBuilder ticks = new StringBuilder();
        CountdownTimer seconds = new CountdownTimer();
        seconds.start(0, 1000, v -> ticks.append(v).append(','));
        // Three values within 2000 ms at a 1000 ms step mean that the first tick, 0, comes at once
        // and the count rises by one per step. After stop, the further 3000 ms add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        seconds.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0,1,2,", ticks.toString());
    }
}
