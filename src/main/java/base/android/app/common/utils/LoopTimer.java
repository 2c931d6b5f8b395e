package base.android.app.common.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a callback on a background thread after a delay and then every period, until stop().
 */
public class LoopTimer {
    private Timer timer;

    public interface Callback {
        void onTick(long loopCount);
    }

    public void start(long delayMs, long periodMs, Callback callback) {
        stop();
        timer = new Timer("LoopTimer", true);
        timer.schedule(new TimerTask() {
            private long count;

            @Override
            public void run() {
                callback.onTick(count++);
            }
        }, delayMs, periodMs);
    }

    public void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }
}
