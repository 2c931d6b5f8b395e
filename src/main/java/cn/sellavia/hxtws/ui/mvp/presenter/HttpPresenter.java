package cn.sellavia.hxtws.ui.mvp.presenter;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.http.HttpManager;
import com.sandy.guoguo.babylib.ui.mvp.BaseModel;
import com.sandy.guoguo.babylib.ui.mvp.BasePresenter;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;

import base.android.app.common.utils.ToastUtil;

import java.lang.reflect.Type;

/**
 * A presenter whose model is the server (HttpManager). A reply is handed to the view only while the
 * view is attached; one that arrives after detachView() is dropped. A failed reply's message is
 * shown as a toast.
 */
public abstract class HttpPresenter<V extends BaseView> extends BasePresenter<V, BaseModel> {

    public interface Reply<V, T> {
        void onReply(V view, MdlBaseHttpResp<T> resp);
    }

    public HttpPresenter(V view) {
        super(view);
    }

    /** Posts a request; with loading, the view shows its loading state until the reply. */
    protected <T> void post(String path, Object params, Type dataType, final boolean loading, final Reply<V, T> reply) {
        if (loading && view() != null) {
            view().showLoading();
        }
        HttpManager.getInstance().post(path, params, dataType, new HttpManager.Callback<T>() {
            @Override
            public void onResult(MdlBaseHttpResp<T> resp) {
                V v = view();
                if (v == null) {
                    return;
                }
                if (loading) {
                    v.hideLoading();
                }
                // A failure's message is shown here once; binding shows its own for 209 and 210.
                if (resp.Code != 0 && resp.Code != 209 && resp.Code != 210) {
                    ToastUtil.show("%s", resp.Msg);
                }
                reply.onReply(v, resp);
            }
        });
    }

    protected V view() {
        return getView();
    }
}
