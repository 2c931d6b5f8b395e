package cn.sellavia.hxtws.ui.user.mvp.presenter;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import cn.sellavia.hxtws.entity.MdlGetCheckCodeResponse;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.CheckCodeView;

/**
 * Verification codes by SMS or mail, and the countdown before a new code may be asked for.
 */
public abstract class CheckCodePresenter<V extends CheckCodeView> extends HttpPresenter<V> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            V v = view();
            if (v == null) {
                return;
            }
            if (secondsLeft <= 0) {
                v.onCheckCodeFailed();
                return;
            }
            v.onCountdownTick(secondsLeft--);
            handler.postDelayed(this, 1000);
        }
    };

    public CheckCodePresenter(V view) {
        super(view);
    }

    protected void requestCheckCode(String path, Map<String, Object> params) {
        this.<MdlGetCheckCodeResponse>post(path, params, MdlGetCheckCodeResponse.class, false, (v, resp) -> {
            if (resp.Code == 0) {
                v.onCheckCodeSent(resp);
            } else {
                v.onCheckCodeFailed();
            }
        });
    }

    /** Ticks once a second from {@code seconds} down to 1, then reports the code button free again. */
    public void startCountdown(int seconds) {
        stopCountdown();
        secondsLeft = seconds;
        tick.run();
    }

    public void stopCountdown() {
        handler.removeCallbacks(tick);
    }
}
