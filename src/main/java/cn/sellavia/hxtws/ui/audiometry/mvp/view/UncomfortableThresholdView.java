/*
 * Callbacks for the uncomfortable-level test: progress, the per-stage result dialog, and all items
 * once every ear is done.
 */
package cn.sellavia.hxtws.ui.audiometry.mvp.view;

import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import java.util.ArrayList;

import cn.sellavia.hxtws.entity.MdlAudiometryItem;

public interface UncomfortableThresholdView extends BaseView {
    void showResultDialog(int mode, int stage, ArrayList<MdlAudiometryItem> items);

    void updateProgress(double percent);

    void onTestFinish(ArrayList<MdlAudiometryItem> items);
}
