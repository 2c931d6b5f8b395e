/*
 * Debounces clicks: a click that comes less than 500 ms of elapsed time after the last accepted
 * click is dropped.
 */
package base.android.app.common.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a repeat click within 500 ms.
 */
public abstract class ViewClickListener implements View.OnClickListener {
    private static final long GAP_MS = 500;
    private long lastClick;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no click has been accepted yet, so the first click always passes.
        if (lastClick != 0 && now - lastClick < GAP_MS) return;
        lastClick = now;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
