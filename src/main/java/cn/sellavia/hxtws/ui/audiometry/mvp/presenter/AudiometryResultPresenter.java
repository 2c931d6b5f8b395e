/*
 * Presents an uncomfortable-level result through the shared ResultPresenter steps. build turns the
 * test items into chart lines and averages, and thresholdText gives each ear's average text. save
 * posts to record/uncomfortable/save and keeps the record id that the later prescription upload
 * sends.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.presenter;

import java.util.ArrayList;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;
import cn.sellavia.hxtws.entity.VOAudiometryFinalResult;
import cn.sellavia.hxtws.entity.VOProfileCollectionUser;
import cn.sellavia.hxtws.ui.audiometry.mvp.view.AudiometryResultView;
import hearing.device.sdk.core.EarSide;

/**
 * The uncomfortable-level result. Its chain runs as the hearing result's: the save reply
 * (onResultSaved) starts the write to the aids, the prescription reply (onPrescriptionSent) ends it.
 */
public class AudiometryResultPresenter extends ResultPresenter<AudiometryResultView> {
    /**
     * In these mode codes the tens digit is the ear (1 right, 2 left) and the units digit 2 is
     * this test. Here they only pick the label text.
     */
    private static final int MODE_RIGHT = 12, MODE_LEFT = 22;

    public AudiometryResultPresenter(AudiometryResultView view) {
        super(view);
    }

    public void loadResult(ArrayList<MdlAudiometryItem> items) {
        if (view() != null) view().onResult(build(items));
    }

    public void calculateThresholds(VOAudiometryFinalResult r, VOProfileCollectionUser profile) {
        if (view() != null) view().showThresholds(thresholdText(r, EarSide.Left, MODE_LEFT), thresholdText(r, EarSide.Right, MODE_RIGHT));
    }

    public void saveResult(VOAudiometryFinalResult r) {
        save("record/uncomfortable/save", r, AudiometryResultView::onResultSaved);
    }

    /**
     * Call this after a save reply, because the upload sends the record id that save stored, which
     * is null before it.
     */
    public void submitPrescription() {
        uploadPrescription(AudiometryResultView::onPrescriptionSent);
    }

    @Override
    void onCountdown(AudiometryResultView view, int seconds) {
        view.onCountdown(seconds);
    }
}
