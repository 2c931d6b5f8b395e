/*
 * Shows an agreement text in which two titles become tappable, colored links, and reports the
 * user's choice through AgreementListener. onCreate inflates the layout, blocks outside-touch
 * dismissal and calls setupAgreementText. That method restyles the text already placed in the
 * layout view and wires both buttons. Accepting notifies the listener and then dismisses;
 * declining only notifies, so the dialog stays on screen.
 */
package cn.sellavia.hxtws.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;
import cn.sellavia.hxtws.widgets.UrlLinkSpan;

public class PrivacyDialog extends AlertDialog {

    private AgreementListener listener;

    public PrivacyDialog(@NonNull Context context, AgreementListener listener) {
        super(context, R.style.dialog);
        this.listener = listener;
    }

    private class PrivacyClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.tvNot2Use:
                    // The dialog is not closed on decline; closing it is left to the listener.
                    listener.onDecline();
                    break;
                case R.id.tvAgree:
                    listener.onAccept();
                    dismiss();
                    break;
            }
        }
    }

    private void setupAgreementText() {
        TextView tv = findViewById(R.id.tvPrivacy);
        // This works on the text the layout already put in the view, so both titles must appear in
        // that text.
        String content = StringUtils.getText(tv);
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        // 设置前景色
        ForegroundColorSpan fRedSpan = new ForegroundColorSpan(Color.RED);
        ForegroundColorSpan fBlueSpan = new ForegroundColorSpan(Color.BLUE);

        String agreement = ResUtil.getString(R.string.service_agreement);
        String privacy = ResUtil.getString(R.string.privacy_agreement);

        // Each span covers the first occurrence of its title. For example, a title of length 4
        // found at offset 10 gives the range 10 to 14.
        int agreementStart = content.indexOf(agreement);
        int agreementEnd = agreementStart + agreement.length();
        int privacyStart = content.indexOf(privacy);
        int privacyEnd = privacyStart + privacy.length();

        // 生成点击事件处理：打开一个网络网址
        UrlLinkSpan agreementLink = new UrlLinkSpan(ResUtil.getString(R.string.server_agreement_url));
        // The exclusive flags keep text inserted at either edge of a title outside its span.
        style.setSpan(agreementLink, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        UrlLinkSpan privacyLink = new UrlLinkSpan(ResUtil.getString(R.string.privacy_agreement_url));
        style.setSpan(privacyLink, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置前景色
        style.setSpan(fRedSpan, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(fBlueSpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the clickable spans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(style);

        findViewById(R.id.tvNot2Use).setOnClickListener(new PrivacyClickHandler());
        findViewById(R.id.tvAgree).setOnClickListener(new PrivacyClickHandler());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        setCanceledOnTouchOutside(false);
        setupAgreementText();
    }

    public interface AgreementListener {
        void onDecline();

        void onAccept();
    }
}
