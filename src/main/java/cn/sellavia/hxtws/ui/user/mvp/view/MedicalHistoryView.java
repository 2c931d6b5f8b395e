/*
 * Callbacks through which MedicalHistoryPresenter hands back the loaded disease list and the reply
 * to saving the answers.
 */
package cn.sellavia.hxtws.ui.user.mvp.view;

import cn.sellavia.hxtws.entity.MdlUserMedicalHis;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;
import java.util.List;

public interface MedicalHistoryView extends BaseView {
    void onMedicalHistoryLoaded(MdlBaseHttpResp<List<MdlUserMedicalHis>> resp);
    void onMedicalHistorySaved(MdlBaseHttpResp resp);
}
