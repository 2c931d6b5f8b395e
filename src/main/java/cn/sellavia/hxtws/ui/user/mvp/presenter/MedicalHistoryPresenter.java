package cn.sellavia.hxtws.ui.user.mvp.presenter;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import cn.sellavia.hxtws.entity.MdlUserMedicalHis;
import cn.sellavia.hxtws.ui.mvp.presenter.HttpPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.MedicalHistoryView;

/**
 * The user's medical history: each disease with the user's answer (suffered; null = not answered).
 */
public class MedicalHistoryPresenter extends HttpPresenter<MedicalHistoryView> {

    public MedicalHistoryPresenter(MedicalHistoryView view) {
        super(view);
    }

    /** params: "id" = uid */
    public void getMedicalHistory(Map<String, Object> params) {
        post("user/medical-history", params, new TypeToken<List<MdlUserMedicalHis>>() {}.getType(), true,
                MedicalHistoryView::onMedicalHistoryLoaded);
    }

    /** params: "id" = uid, "list" = the List&lt;MdlUserMedicalHis&gt; with the answers */
    public void saveMedicalHistory(Map<String, Object> params) {
        post("user/medical-history/save", params, Object.class, true, MedicalHistoryView::onMedicalHistorySaved);
    }
}
