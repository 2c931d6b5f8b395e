/*
 * Runs the customer service screen, whose menu rows open the dialer or the feedback and rating
 * screens, or start a parameter update for the connected device sides. The update is a chain of
 * calls: requestDeviceUpdate asks the presenter for the user's prescription, onPrescriptionLoaded
 * passes an accepted one to checkNeedUpdateParams, and onNeedUpdateParamsLoaded queues every side
 * that needs updating in pendingParams and writes them. writingParams stays true from the start of
 * the write until an event bus message clears it, and while it is true exitActivity refuses to
 * leave. Event 247 during a write finishes through onWriteParamsDone, which resets the session and
 * reports to the presenter.
 */
package cn.sellavia.hxtws.ui.customer;

import hearing.device.sdk.core.DeviceCommands;
import hearing.device.sdk.core.EarSide;
import hearing.device.sdk.core.SessionManager;
import hearing.device.sdk.util.ConnectionState;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.dialog.WriteParam2DeviceDialog;
import cn.sellavia.hxtws.entity.MdlPrescriptionResponse;
import cn.sellavia.hxtws.entity.VOCustomerServiceNeedUpdateParam;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.customer.mvp.presenter.CustomerServicePresenter;
import cn.sellavia.hxtws.ui.customer.mvp.view.CustomerServiceView;
import com.sandy.guoguo.babylib.ui.loading.LoadingHelper;

import com.sandy.guoguo.babylib.dialogs.CommonDialog;
import com.sandy.guoguo.babylib.dialogs.DialogCallbackDefaults;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerServiceActivity extends MVPBaseActivity<CustomerServicePresenter> implements CustomerServiceView {
    /**
     * The confirm dialog. The cancel callback only dismisses it and keeps the reference, while
     * confirm and onDestroy clear it through dismissCommonDialog.
     */
    private CommonDialog commonDialog;
    /**
     * The progress dialog for the first queued side. It is replaced on each write run and closed
     * by onWriteParamsDone or onDestroy.
     */
    private WriteParam2DeviceDialog writeParamDialog;
    /*等待写入的参数*/
    private List<VOCustomerServiceNeedUpdateParam> pendingParams = new ArrayList<>();
    /*是否正在写入参数*/
    private boolean writingParams;

    /**
     * Dismisses the dialog only if it is showing, then drops the reference so that a second call
     * does nothing.
     */
    private void dismissCommonDialog() {
        if (commonDialog != null) {
            if (commonDialog.isShowing()) {
                commonDialog.dismiss();
            }
            commonDialog = null;
        }
    }

    private void dismissWriteParamDialog() {
        if (writeParamDialog != null) {
            if (writeParamDialog.isShowing()) {
                writeParamDialog.dismiss();
            }
            writeParamDialog = null;
        }
    }

    private void dialHotline() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(StringUtils.format("tel:%s", "400-000-0000")));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openExperienceRating() {
        startActivity(new Intent(this, ExperienceRatingActivity.class));
    }

    private void openFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    private void showUpdateParamDialog() {
        // The dialog is assigned to commonDialog before show() because its callbacks read that
        // field.
        commonDialog = new CommonDialog(this,
                ResUtil.getString(R.string.remote_help_notice),
                ResUtil.getString(R.string.remote_help_msg),
                new CommonDialog.OnDialogClickListener() {
                    @Override
                    public void onCancel() {
                        if (commonDialog.isShowing()) {
                            commonDialog.dismiss();
                        }
                    }

                    @Override
                    public void onConfirm() {
                        requestDeviceUpdate();

                        dismissCommonDialog();
                    }

                    @Override
                    public boolean isCancelable() {
                        return DialogCallbackDefaults.isCancelable(this);
                    }
                });

        commonDialog.show();
    }

    private void requestDeviceUpdate() {
        // Needs a non-busy connection and at least one connected side. For example, left
        // connected, right not connected and not busy passes the check, while busy with both sides
        // connected is refused.
        if (ConnectionState.isBusy() || (!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected())) {
            ToastUtil.show(R.string.device_no_connected);
            return;
        }
        Map<String, String> params = new HashMap();
        // The prescription is looked up by the user's uid under the key "id". The result arrives
        // in onPrescriptionLoaded.
        params.put("id", MyApp.instance.getUserInfo().uid);
        presenter.fetchPrescription(params);
    }

    private void writeParamsToDevice() {
        // Set first so that exitActivity blocks leaving once any write has begun.
        writingParams = true;
        for (int i = 0; i < pendingParams.size(); i++) {
            VOCustomerServiceNeedUpdateParam param = pendingParams.get(i);
            // With two queued sides, the first closes any old progress dialog and shows a new one
            // for its side and count, and the second gets prepareWrite instead. Both then get
            // writeParam, in list order.
            if (i == 0) {
                dismissWriteParamDialog();
                writeParamDialog = new WriteParam2DeviceDialog(this, param.side, param.needUpdateCount);
                writeParamDialog.show();
            } else {
                DeviceCommands.prepareWrite(param.side, param.needUpdateCount);
            }

            DeviceCommands.writeParam(param);
        }
    }

    private void onWriteParamsDone() {
        // Cleared before the rest so that leaving is allowed again even though the session reset
        // and report follow.
        writingParams = false;

        ToastUtil.log("写入参数完成了。。。");
        ToastUtil.show(R.string.handle_success);

        SessionManager.reset();
        // Emptying the queue keeps the next run from writing these sides again.
        pendingParams.clear();
        dismissWriteParamDialog();
        presenter.reportParamsUpdated();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_customer_service;
    }

    @Override
    protected int getTitleResId() {
        return R.string.custom_server_center;
    }

    protected void showToolbarBack() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }


    @Override
    protected CustomerServicePresenter createPresenter() {
        return new CustomerServicePresenter(this);
    }

    @Override
    protected void exitActivity() {
        // While a write runs, back and exit are swallowed with a toast until writingParams is
        // cleared by an event.
        if (writingParams) {
            ToastUtil.show(R.string.initializing_device_and_wait);
            return;
        }
        super.exitActivity();
    }

    @Override
    protected void onDestroy() {
        // Closing both dialogs here keeps them from outliving the activity's window.
        super.onDestroy();
        dismissCommonDialog();
        dismissWriteParamDialog();
    }

    @Override
    public void onEventBusMessage(MdlEventBus eventBus) {
        super.onEventBusMessage(eventBus);

        // 226 and 229 clear the writing flag and the queued sides. The progress dialog closes
        // itself.
        switch (eventBus.eventType) {
            case 226:
            case 229:
                writingParams = false;
                pendingParams.clear();
                break;
            case 247:
                // 247 counts only while a write is running; outside a write it is ignored, so no
                // report is sent.
                if (writingParams) {
                    onWriteParamsDone();
                }
                break;
        }
    }

    @Override
    protected void initViews() {
        showToolbarBack();

        TextView tvCustomerServicePhone = findView(R.id.tvCustomerServicePhone);
        // The label shows the same number that dialHotline dials.
        tvCustomerServicePhone.setText(ResUtil.getFormattedString(R.string.custom_server_phone, "400-000-0000"));
        tvCustomerServicePhone.setOnClickListener(new MenuClickListener());
        findView(R.id.tvCustomerServiceContact).setOnClickListener(new MenuClickListener());
        findView(R.id.tvUpdateFittinParameters).setOnClickListener(new MenuClickListener());
        findView(R.id.tvReportQuestion).setOnClickListener(new MenuClickListener());
        findView(R.id.tvHandleQuestionResult).setOnClickListener(new MenuClickListener());
        findView(R.id.tvExperienceMark).setOnClickListener(new MenuClickListener());
    }


    /**
     * Routes clicks by view id. The phone row and the contact row both dial, and any id not listed
     * does nothing.
     */
    private class MenuClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.tvCustomerServicePhone:
                case R.id.tvCustomerServiceContact:
                    dialHotline();
                    break;
                case R.id.tvUpdateFittinParameters:
                    showUpdateParamDialog();
                    break;
                case R.id.tvReportQuestion:
                    openFeedback();
                    break;
                case R.id.tvHandleQuestionResult:
                    ToastUtil.show("待开发^_^");
                    break;
                case R.id.tvExperienceMark:
                    openExperienceRating();
                    break;
            }
        }
    }

    @Override
    public void onPrescriptionLoaded(MdlBaseHttpResp<MdlPrescriptionResponse> response) {
        // Acts only when Code is 0, Data is non-null and the detail list is non-empty. Any other
        // response returns here with no toast.
        if (response.Code == 0 && response.Data != null && !response.Data.prescriptionDetailDTOs.isEmpty()) {
            // The product type must equal this string exactly, and a null type fails the check. A
            // mismatch hides the loading indicator and shows a data mismatch toast.
            if (TextUtils.equals("DionHX", response.Data.productType)) {
                presenter.checkNeedUpdateParams(response.Data);
            } else {
                ToastUtil.dismissLoading(this);
                ToastUtil.show(R.string.data_not_match);
            }
        }
    }

    @Override
    public void onNeedUpdateParamsLoaded(MdlBaseHttpResp<Map<EarSide, VOCustomerServiceNeedUpdateParam>> response) {
        // Entries with a null value or a count of zero or less are skipped. Matches are appended
        // without clearing pendingParams first; the list is emptied only by onWriteParamsDone and
        // events 226 and 229.
        for (Map.Entry<EarSide, VOCustomerServiceNeedUpdateParam> entry : response.Data.entrySet()) {
            if (entry.getValue() != null && entry.getValue().needUpdateCount > 0) {
                pendingParams.add(entry.getValue());
            }
        }

        // With nothing queued, only a toast is shown, no write starts and writingParams stays
        // false.
        if (pendingParams.isEmpty()) {
            ToastUtil.show(R.string.not_need_update_param);
        } else {
            writeParamsToDevice();
        }
    }

    @Override
    public void onEmptyResponse(MdlBaseHttpResp response) {

    }

    @Override
    public void showLoading() {
        LoadingHelper.show(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }
}
