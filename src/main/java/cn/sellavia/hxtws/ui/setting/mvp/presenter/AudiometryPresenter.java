/*
 * Builds request maps for the static audiometry test and posts them through HttpPresenter with no
 * loading state. Every request starts from params(side): the user id, the ear constant and the
 * device MAC. uploadHearingLevels adds the slider levels, and uploadResult adds each frequency's
 * threshold and uncomfortable level. Replies go to AudiometryView callbacks, except the result
 * upload, whose reply nothing handles.
 */
package cn.sellavia.hxtws.ui.setting.mvp.presenter;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOAudiometryResultItem;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.setting.mvp.view.AudiometryView;
import hearing.device.sdk.core.BaseCommonConstants;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;

/**
 * The static test's reports to the server: the hearing levels set (answered with the gain guide
 * text), its start and end on an ear, and the audiogram written to the aid.
 */
public class AudiometryPresenter extends HttpPresenter<AudiometryView> {

    public AudiometryPresenter(AudiometryView view) {
        super(view);
    }

    /** bars keyed by frequency (Hz); a bar's progress p is the level p * 5 + 25 dB. */
    public void uploadHearingLevels(SparseArray<AppCompatSeekBar> bars, EarSide side) {
        List<VOAudiometryResultItem> levels = new ArrayList<>();
        for (int i = 0; i < bars.size(); i++) {
            VOAudiometryResultItem item = new VOAudiometryResultItem();
            item.leftRight = ear(side);
            item.frequency = bars.keyAt(i);
            // Example: progress 0 gives 25 dB and progress 7 gives 60 dB; items follow the
            // SparseArray's ascending frequency keys.
            item.auditoryThreshold = bars.valueAt(i).getProgress() * 5 + 25;
            levels.add(item);
        }
        Map<String, Object> params = params(side);
        params.put("levels", levels);
        post("static/hearing-levels", params, String.class, false, AudiometryView::onHearingLevelsResult);
    }

    public void notifyInitialized(EarSide side) {
        post("static/start", params(side), Object.class, false, AudiometryView::onInitResult);
    }

    public void notifyExit(EarSide side) {
        post("static/exit", params(side), Object.class, false, AudiometryView::onExitResult);
    }

    public void uploadResult(VOAudiometryFinalResult result, EarSide side) {
        List<VOAudiometryResultItem> details = new ArrayList<>();
        // Only the chosen ear's maps are read, and the hearing map alone decides which frequencies
        // are sent.
        SparseIntArray hearing = side == EarSide.Left ? result.leftHearingDB : result.rightHearingDB;
        SparseIntArray ucl = side == EarSide.Left ? result.leftUncomfortableDB : result.rightUncomfortableDB;
        for (int i = 0; i < hearing.size(); i++) {
            VOAudiometryResultItem item = new VOAudiometryResultItem();
            item.leftRight = ear(side);
            item.frequency = hearing.keyAt(i);
            item.auditoryThreshold = hearing.valueAt(i);
            // SparseIntArray.get returns 0 for a frequency absent from the UCL map, so such an
            // item carries an uncomfortable level of 0.
            item.uncomfortableLevel = ucl.get(item.frequency);
            details.add(item);
        }
        Map<String, Object> params = params(side);
        params.put("details", details);
        // HttpPresenter still toasts a failure's message while the view is attached; the empty
        // lambda means nothing else reacts.
        post("static/result", params, Object.class, false, (v, r) -> {
        });
    }

    /**
     * A new map is built for each request, so keys one caller adds never carry over into another
     * request.
     */
    private static Map<String, Object> params(EarSide side) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", MyApp.instance.getUserInfo().uid);
        params.put("leftRight", ear(side));
        params.put("mac", SessionManager.getDeviceMac());
        return params;
    }

    private static String ear(EarSide side) {
        return side == EarSide.Left ? BaseCommonConstants.EAR_LEFT : BaseCommonConstants.EAR_RIGHT;
    }
}
