/*
 * Callbacks a customer-service screen implements to receive server replies: a prescription,
 * per-ear parameters keyed by EarSide that need updating, and a reply handled with no declared
 * data type.
 */
package cn.sellavia.hxtws.ui.customer.mvp.view;

import cn.sellavia.hxtws.entity.MdlPrescriptionResponse;
import cn.sellavia.hxtws.entity.VOCustomerServiceNeedUpdateParam;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.mvp.BaseView;
import hearing.device.sdk.core.EarSide;
import java.util.Map;

public interface CustomerServiceView extends BaseView {
    void onPrescriptionLoaded(MdlBaseHttpResp<MdlPrescriptionResponse> response);
    void onNeedUpdateParamsLoaded(MdlBaseHttpResp<Map<EarSide, VOCustomerServiceNeedUpdateParam>> response);
    void onEmptyResponse(MdlBaseHttpResp response);
}
