/*
 * Lets the user fill in or change their profile: name, province and city through a shared
 * text-entry screen, birth date through a date picker, sex and hearing-aid experience through
 * radio groups, an associated organisation through a popup list, and phone and WeChat binding.
 * initView fills the widgets from the user stored in MyApp and asks the presenter for the
 * organisation list, which onAssociatedOrgsLoaded turns into orgList for the picker. Child screens
 * report back through onActivityResult, keyed by request codes 6, 7, 8 and 15. clickSave checks
 * the fields, copies them into userInfo and sends a parameter map to the presenter. On success,
 * onSaveSuccess stores userInfo and returns RESULT_OK with the uid; the static instance field
 * exposes the live screen between onCreate and onDestroy.
 */
package cn.sellavia.hxtws.ui.user;

import hearing.device.sdk.util.DeviceBusyChecker;
import hearing.device.sdk.util.Preferences;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;
import base.android.app.common.utils.ResUtil;
import lib.wechat.open.sdk.auth.WeChatAuthRequest;

import cn.sellavia.diontws.android.R;
import cn.sellavia.diontws.android.wxapi.entity.VOWeChatUserInfoBean;
import cn.sellavia.hxtws.entity.MdlAssociatedOrg;
import cn.sellavia.hxtws.entity.MdlLoginResponse;
import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;
import cn.sellavia.hxtws.ui.user.mvp.presenter.ProfileEditPresenter;
import cn.sellavia.hxtws.ui.user.mvp.view.ProfileEditView;

import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;
import com.sandy.guoguo.babylib.ui.MVPBaseActivity;
import com.sandy.guoguo.babylib.ui.SetContentActivity;
import com.sandy.guoguo.babylib.ui.helper.ActivityLifecycleHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Description:完善和编辑我的资料的界面
 * <p>
 */
public class ProfileEditActivity extends MVPBaseActivity<ProfileEditPresenter> implements ProfileEditView {
    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever no edit screen exists.
     */
    public static ProfileEditActivity instance;
    private TextView nameView;
    private TextView provinceView;
    private TextView cityView;
    private TextView ageView;
    private TextView wechatView;
    private TextView cellphoneView;
    private RadioGroup sexGroup;
    private RadioGroup wearingHaGroup;
    /**
     * Holds the backend value chosen by the sex radio listener, not the label shown on screen. It
     * stays empty until a radio is checked, and clickSave refuses to save while it is empty.
     */
    private String sex = "";
    private MdlUserInfo userInfo;
    /**
     * Only the date picker sets this. When it is null, clickSave sends no birthDate and leaves
     * userInfo.age alone, even if ageView shows an age filled in from the stored user.
     */
    private Date birthDate;

    private TextView associatedOrgView;
    private ListPopupWindow orgPopup;
    /**
     * Stays null until a non-null organisation list arrives. The org row gets its click listener
     * only at that point, so the picker cannot open before this list exists.
     */
    private List<MdlAssociatedOrg> orgList;

    /**
     * Uses the same id as the default entry that showAssociatedOrgs puts at the front. It is sent
     * as is unless the stored user has a nonzero id or the user picks another row.
     */
    private long associatedOrgId = 101; // 默认关联机构
    private String userId;

    @Override
    protected ProfileEditPresenter createPresenter() {
        return new ProfileEditPresenter(this);
    }

    /**
     * Clearing the reference as well as dismissing makes the next showOrgPicker build a fresh
     * popup.
     */
    private void dismissOrgPopup() {
        if (orgPopup != null) {
            if (orgPopup.isShowing()) {
                orgPopup.dismiss();
            }
            orgPopup = null;
        }
    }

    /**
     * The dialog opens 75 years before today. For example, if today is day D of month M in year Y,
     * the first date shown is D, M, Y-75.
     */
    private void showBirthDatePicker() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        DatePickerDialog dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A new Calendar keeps the current time of day; only year, month and day are
                // replaced before the age text is worked out from it.
                Calendar c = Calendar.getInstance();
                c.set(year, month, dayOfMonth);
                birthDate = c.getTime();
                ageView.setText(StringUtils.formatAge(birthDate));
            }
        }, c.get(Calendar.YEAR) - 75, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * The city, name and province editors all reuse SetContentActivity with title, label and
     * current text. Their request codes (8 city, 6 name, 7 province) must match the cases in
     * onActivityResult.
     */
    private void openCityEditor() {
        Intent intent = new Intent(this, SetContentActivity.class);
        intent.putExtra("_TITLE", ResUtil.getString(R.string.city_label));
        intent.putExtra("_LABEL", ResUtil.getString(R.string.city_label));
        intent.putExtra("_CONTENT", StringUtils.getText(cityView));
        startActivityForResult(intent, 8);
    }

    private void openNameEditor() {
        Intent intent = new Intent(this, SetContentActivity.class);
        intent.putExtra("_TITLE", ResUtil.getString(R.string.name_label));
        intent.putExtra("_LABEL", ResUtil.getString(R.string.name_label));
        intent.putExtra("_CONTENT", StringUtils.getText(nameView));
        startActivityForResult(intent, 6);
    }

    private void openProvinceEditor() {
        Intent intent = new Intent(this, SetContentActivity.class);
        intent.putExtra("_TITLE", ResUtil.getString(R.string.province_label));
        intent.putExtra("_LABEL", ResUtil.getString(R.string.province_label));
        intent.putExtra("_CONTENT", StringUtils.getText(provinceView));
        startActivityForResult(intent, 7);
    }

    /**
     * clickSave also calls this when no phone is bound. The reply comes back under request code
     * 15.
     */
    private void openBindPhone() {
        Intent intent = new Intent(this, BindingPhoneActivity.class);
        intent.putExtra("_ID", userId);
        startActivityForResult(intent, 15);
    }

    /**
     * Stops with a toast if WeChat is missing. Otherwise it only sends the authorization request;
     * the reply does not come back through this method, and the binding is finished through
     * sendWeChatUser and onWechatBindResult.
     */
    private void bindWeChat() {
        if (!MyApp.instance.weChatApi.isWeChatInstalled()) {
            ToastUtil.show(R.string.wechat_app_not_installed);
            return;
        }

        WeChatAuthRequest request = new WeChatAuthRequest();
        request.scope = "snsapi_userinfo";
        request.state = "ha_wx_binding";
        MyApp.instance.weChatApi.sendRequest(request);

    }

    /**
     * Changes the caller's list by putting the default organisation (id 101) first. For example, a
     * reply of [A(5), B(7)] becomes [default, A, B], and these positions are the popup's row
     * positions. A null list returns before the click listener is attached, so the picker stays
     * unavailable.
     */
    private void showAssociatedOrgs(List<MdlAssociatedOrg> orgs) {
        if (orgs == null) {
            return;
        }

        MdlAssociatedOrg defaultOrg = new MdlAssociatedOrg();
        defaultOrg.deptId = 101;
        defaultOrg.deptName = ResUtil.getString(R.string.associated_org_default);

        associatedOrgView = findView(R.id.tvAssociatedOrg);
        associatedOrgView.setOnClickListener(new ClickHandler());

        if (orgs.isEmpty()) {
            orgs.add(defaultOrg);
        } else {
            orgs.add(0, defaultOrg);
        }

        // A nonzero stored id replaces the default. If no entry matches it, the id is still kept,
        // but the row text is left as it was.
        if (userInfo != null && userInfo.associatedOrgId != 0) {
            associatedOrgId = userInfo.associatedOrgId;
            for (MdlAssociatedOrg org : orgs) {
                if (org.deptId == userInfo.associatedOrgId) {
                    associatedOrgView.setText(org.deptName);
                    break;
                }
            }
        }

        orgList = new ArrayList<>();
        orgList.addAll(orgs);
    }

    /**
     * With no phone, the row shows the binding prompt and becomes clickable. Once a number is
     * shown, the listener is removed so it cannot be bound again from here. clickSave compares
     * against this prompt text.
     */
    private void updatePhoneState(String phone) {
        if (TextUtils.isEmpty(phone)) {
            cellphoneView.setText(R.string.binding);
            cellphoneView.setOnClickListener(new ClickHandler());
        } else {
            cellphoneView.setText(phone);
            cellphoneView.setOnClickListener(null);
        }
    }

    /**
     * Works the same way as the phone row. A non-empty union id shows the bound label and drops
     * the click listener.
     */
    private void updateWechatState(String unionId) {
        if (TextUtils.isEmpty(unionId)) {
            wechatView.setText(R.string.binding);
            wechatView.setOnClickListener(new ClickHandler());
        } else {
            wechatView.setText(R.string.bonded);
            wechatView.setOnClickListener(null);
        }
    }

    /**
     * Code 0 means success. The union id is stored and shown, which also removes the click
     * handler. With no stored user, a new one with this screen's uid is stored and edited here.
     */
    @Override
    public void onWechatBindResult(MdlBaseHttpResp<MdlLoginResponse> resp) {
        if (resp.Code == 0) {
            MdlUserInfo u = MyApp.instance.getUserInfo();
            if (u == null) {
                u = new MdlUserInfo();
                u.uid = userId;
            }
            u.wx_unionid = resp.Data.getUnionId();
            Preferences.saveUserInfo(u);
            userInfo = u;
            updateWechatState(u.wx_unionid);
        }
    }

    /**
     * Sends the WeChat profile together with this screen's uid so the server can bind them.
     */
    public void sendWeChatUser(VOWeChatUserInfoBean userInfoBean) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", userId);
        params.put("userBean", userInfoBean);
        presenter.bindWeChat(params);
    }

    /**
     * Shows the existing popup again if there is one. On the first call it builds the rows from
     * orgList in the same order, so a row's position is an index into orgList.
     */
    private void showOrgPicker() {
        if (orgPopup != null) {
            if (!orgPopup.isShowing()) {
                orgPopup.show();
            }
            return;
        }

        List<String> orgNames = new ArrayList<>();
        for (MdlAssociatedOrg org : orgList) {
            orgNames.add(org.deptName);
        }

        orgPopup = new ListPopupWindow(this);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, orgNames);
        orgPopup.setAdapter(adapter);
        orgPopup.setAnchorView(associatedOrgView);
        orgPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        orgPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        orgPopup.setModal(true);
        orgPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice only changes the in-memory id and the label. It reaches the server
                // and userInfo only when clickSave runs.
                associatedOrgId = orgList.get(position).deptId;
                associatedOrgView.setText(orgList.get(position).deptName);
                orgPopup.dismiss();
            }
        });
        orgPopup.show();
    }

    protected void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveSuccess(MdlBaseHttpResp resp) {
        if (resp.Code == 0) {
            Preferences.saveUserInfo(userInfo);
            MyApp.instance.setUserInfo(userInfo);

            Intent intent = new Intent();
            intent.putExtra("_ID", userId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Checks in this order: name, sex, age, then phone. A missing phone opens the binding screen
     * instead of a toast and stops the save. The fields are written into userInfo before the
     * request, but are stored only in onSaveSuccess.
     */
    public void clickSave(View v) {
        String name = StringUtils.getText(nameView);
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(R.string.name_can_not_null);
            return;
        }

        if (TextUtils.isEmpty(sex)) {
            ToastUtil.show(R.string.sex_can_not_null);
            return;
        }

        String age = StringUtils.getText(ageView);
        if (TextUtils.isEmpty(age)) {
            ToastUtil.show(R.string.age_can_not_null);
            return;
        }

        String phone = StringUtils.getText(cellphoneView);
        // An unbound phone row shows the binding prompt text, so that text counts as no phone.
        if (TextUtils.isEmpty(phone) || TextUtils.equals(getString(R.string.binding), phone)) {
            openBindPhone();
            return;
        }

        if (userInfo == null) {
            userInfo = new MdlUserInfo();
        }
        userInfo.uid = userId;

        String province = StringUtils.getText(provinceView);
        String city = StringUtils.getText(cityView);

        userInfo.name = name;
        userInfo.sex = sex;

        Map<String, Object> param = new HashMap<>();

        if (birthDate != null) {
            param.put("birthDate", StringUtils.formatDate(birthDate));
            userInfo.age = age;
        }

        // Empty province or city is neither sent nor written, so any value already in userInfo
        // stays unchanged.
        if (!TextUtils.isEmpty(province)) {
            userInfo.province = province;
            param.put("province", province);
        }

        if (!TextUtils.isEmpty(city)) {
            userInfo.city = city;
            param.put("city", city);
        }

        param.put("nickname", name);
        param.put("sex", sex);

        // The assignment inside put writes the same boolean to userInfo and to the map. It is true
        // only when the Yes radio is checked; if neither radio is checked, it counts as false.
        param.put("wornFlag", userInfo.haseWearingHAExperience = wearingHaGroup.getCheckedRadioButtonId() == R.id.rbWearingHAExperienceYes);

        param.put("id", userId);
        param.put("associatedOrgId", associatedOrgId);

        userInfo.associatedOrgId = associatedOrgId;

        presenter.saveProfile(param);
    }

    @Override
    protected int getTitleResId() {
        return R.string.edit_info;
    }

    @Override
    protected void initView() {
        showBackButton();
        // This uid is used as the id in the save request, in phone binding and in WeChat binding.
        userId = getIntent().getStringExtra("_ID");
        nameView = findView(R.id.tvName);
        provinceView = findView(R.id.tvProvince);
        cityView = findView(R.id.tvCity);
        ageView = findView(R.id.tvAge);
        sexGroup = findView(R.id.rgSex);
        wearingHaGroup = findView(R.id.rgWearingHAExperience);
        cellphoneView = findView(R.id.tvCellphone);
        wechatView = findView(R.id.tvWechat);

        // The listener is registered before the prefill below, so the sexGroup.check calls there
        // fire it and set sex to the stored value.
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbMan:
                        sex = ResUtil.getString(R.string.backend_man);
                        break;

                    case R.id.rbWoman:
                        sex = ResUtil.getString(R.string.backend_woman);
                        break;

                    default:
                        break;
                }
            }
        });

        userInfo = MyApp.instance.getUserInfo();
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                nameView.setText(userInfo.name);
            }

            if (!TextUtils.isEmpty(userInfo.province)) {
                provinceView.setText(userInfo.province);
            }

            if (!TextUtils.isEmpty(userInfo.city)) {
                cityView.setText(userInfo.city);
            }

            if (!TextUtils.isEmpty(userInfo.age)) {
                ageView.setText(userInfo.age);
            }

            if (!TextUtils.isEmpty(userInfo.sex)) {
                // The stored value is turned into a display label and compared with the man and
                // woman labels. Any other value leaves both radios unchecked and sex empty.
                String sexStr = DeviceBusyChecker.getSexLabel(userInfo.sex);
                if (TextUtils.equals(ResUtil.getString(R.string.sex_man), sexStr)) {
                    sexGroup.check(R.id.rbMan);
                } else if (TextUtils.equals(ResUtil.getString(R.string.sex_woman), sexStr)) {
                    sexGroup.check(R.id.rbWoman);
                }
            }

            // With a stored user, one of the two experience radios is always checked. Without one,
            // neither is.
            wearingHaGroup.check(userInfo.haseWearingHAExperience ? R.id.rbWearingHAExperienceYes : R.id.rbWearingHAExperienceNo);

            updatePhoneState(userInfo.phone);

            updateWechatState(userInfo.wx_unionid);

        } else {
            // Without a stored user, both rows show the binding prompt and are clickable.
            updatePhoneState("");
            updateWechatState("");
        }

        nameView.setOnClickListener(new ClickHandler());
        ageView.setOnClickListener(new ClickHandler());
        provinceView.setOnClickListener(new ClickHandler());
        cityView.setOnClickListener(new ClickHandler());
        // The reply arrives in onAssociatedOrgsLoaded, which builds orgList and enables the
        // organisation row.
        presenter.loadAssociatedOrgs();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile_edit;
    }

    @Override
    public void showLoading() {
        ActivityLifecycleHelper.showLoading(this);
    }

    @Override
    public void hideLoading() {
        ActivityLifecycleHelper.hideLoading(this);
    }

    @Override
    public void onAssociatedOrgsLoaded(MdlBaseHttpResp<List<MdlAssociatedOrg>> resp) {
        showAssociatedOrgs(resp.Data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, and each case reads its value from data.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6:
                    nameView.setText(data.getStringExtra("_CONTENT"));
                    break;

                case 7:
                    provinceView.setText(data.getStringExtra("_CONTENT"));
                    break;

                case 8:
                    cityView.setText(data.getStringExtra("_CONTENT"));
                    break;

                // The binder returns a login response. Its uid and phone are written to the stored
                // user, and a new one is created if none exists; this screen then edits that user.
                // Without a response, the phone row goes back to the binding prompt.
                case 15:
                    MdlLoginResponse info = data.getParcelableExtra("_CONTENT");
                    if (info != null) {
                        MdlUserInfo u = MyApp.instance.getUserInfo();
                        if (u == null) {
                            u = new MdlUserInfo();
                        }
                        u.uid = info.getId();
                        u.phone = info.getCellPhoneNo();
                        Preferences.saveUserInfo(u);
                        userInfo = u;
                        updatePhoneState(u.phone);
                    } else {
                        updatePhoneState("");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field is already set while the base class runs
        // its creation steps.
        instance = this;
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a popup that is still showing when the screen is destroyed.
        dismissOrgPopup();
        instance = null;
    }

    /**
     * Each view gets its own instance, and the handler picks the action by view id. IDs with no
     * case are ignored.
     */
    private class ClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View view) {
            switch (view.getId()) {
                case R.id.tvName:
                    openNameEditor();
                    break;

                case R.id.tvAge:
                    showBirthDatePicker();
                    break;

                case R.id.tvProvince:
                    openProvinceEditor();
                    break;

                case R.id.tvCity:
                    openCityEditor();
                    break;

                case R.id.tvCellphone:
                    openBindPhone();
                    break;

                case R.id.tvWechat:
                    bindWeChat();
                    break;

                case R.id.tvAssociatedOrg:
                    showOrgPicker();
                    break;

                default:
                    break;
            }
        }
    }
}
