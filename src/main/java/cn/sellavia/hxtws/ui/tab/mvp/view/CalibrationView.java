/*
 * Callbacks for the calibration screen: the server's reply to an upload, and the chart lines to
 * draw.
 */
package cn.sellavia.hxtws.ui.tab.mvp.view;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import java.util.List;

public interface CalibrationView extends BaseView {
    void showUploadResult(MdlBaseHttpResp resp);

    void showLineData(List<ILineDataSet> lineDataSets);
}
