/*
 * Shows a tip whose title and text are set after construction through setTipTitle and
 * setTipContent. The confirm button is the user's way out: it dismisses the dialog before calling
 * the listener.
 */
package com.sandy.guoguo.babylib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.sellavia.diontws.android.R;

/**
 * A tip with a title, a text and one confirm button, which closes the dialog and then notifies.
 */
public class CommonTipDialog extends Dialog {
    private final TextView titleText, contentText;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public CommonTipDialog(Context context, OnConfirmListener listener) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.dialog_common_tip);
        // Not cancelable, so the back key and an outside touch leave it open; confirm is the
        // user's only way to close it.
        setCancelable(false);
        titleText = findViewById(R.id.tvTitle);
        contentText = findViewById(R.id.tvMessage);
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            dismiss();
            listener.onConfirm();
        });
    }

    public void setTipTitle(String title) {
        titleText.setText(title);
    }

    public void setTipContent(String content) {
        contentText.setText(content);
    }
}
