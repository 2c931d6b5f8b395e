package com.sandy.guoguo.babylib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sellavia.diontws.android.R;

/**
 * A title, a message and cancel (left) / confirm (right) buttons. The buttons only notify; the
 * caller closes the dialog. The back key asks the callback: isCancelable() false keeps the
 * dialog, otherwise handleBackPressed() runs (by default: cancel).
 */
public class CommonDialog extends Dialog {
    public TextView leftButton, rightButton, messageText;
    private final OnDialogClickListener callback;

    public interface OnDialogClickListener {
        void onCancel();

        void onConfirm();

        default boolean isCancelable() {
            return DialogCallbackDefaults.isCancelable(this);
        }

        /** True when the back press is handled here. */
        default boolean handleBackPressed() {
            return CommonDialogCallbacks.handleBackPressed(this);
        }
    }

    public CommonDialog(Context context, String title, String msg, OnDialogClickListener callback) {
        super(context, R.style.CommonDialog);
        this.callback = callback;
        setContentView(R.layout.dialog_common);
        setCanceledOnTouchOutside(false);
        TextView titleText = findViewById(R.id.tvTitle);
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageText = findViewById(R.id.tvMessage);
        messageText.setText(msg);
        leftButton = findViewById(R.id.btnCancel);
        rightButton = findViewById(R.id.btnConfirm);
        leftButton.setOnClickListener(v -> callback.onCancel());
        rightButton.setOnClickListener(v -> callback.onConfirm());
    }

    @Override
    public void onBackPressed() {
        if (callback.isCancelable() && !callback.handleBackPressed()) super.onBackPressed();
    }
}
