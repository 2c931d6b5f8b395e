package base.android.app.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A timer ticking on the main thread until stop().
 */
public class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable job;

    public interface TickListener {
        void onTick(long value);
    }

    /** Ticks every second, now first, with start + elapsed ms / unit (unit 1000 counts seconds, 1 milliseconds). */
    public void start(long start, long unit, TickListener listener) {
        run(0, 1000, start, listener, unit);
    }

    /** Ticks after delayMs and then every periodMs with the elapsed milliseconds. */
    public void schedule(long delayMs, long periodMs, TickListener listener) {
        run(delayMs, periodMs, 0, listener, 1);
    }

    private void run(long delayMs, long periodMs, long base, TickListener listener, long unit) {
        stop();
        final long begin = SystemClock.elapsedRealtime();
        job = new Runnable() {
            @Override
            public void run() {
                listener.onTick(base + (SystemClock.elapsedRealtime() - begin) / unit);
                if (job == this) handler.postDelayed(this, periodMs);
            }
        };
        handler.postDelayed(job, delayMs);
    }

    public void stop() {
        if (job != null) handler.removeCallbacks(job);
        job = null;
    }
}
