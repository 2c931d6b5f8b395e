/*
 * Builds a one-button message dialog whose button dismisses it and then calls the listener. The
 * second constructor delegates to the first, then fills the title view from a resource and makes
 * it visible.
 */
package com.sandy.guoguo.babylib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.sellavia.diontws.android.R;

/**
 * A message with one button, which closes the dialog and then notifies.
 */
public class OneButtonDialog extends Dialog {
    public TextView button;

    public interface OnButtonClickListener {
        void onButtonClick();
    }

    public OneButtonDialog(Context context, String msg, OnButtonClickListener listener) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.dialog_one_button);
        // Only outside touches are blocked; the dialog stays cancelable, so the back key can still
        // close it without the listener being called.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.tvMessage)).setText(msg);
        button = findViewById(R.id.btnConfirm);
        button.setOnClickListener(v -> {
            dismiss();
            listener.onButtonClick();
        });
    }

    public OneButtonDialog(Context context, int titleRes, int msgRes, OnButtonClickListener listener) {
        // The message resource is resolved to a string for the first constructor, so the layout
        // and button are bound before the title is set.
        this(context, context.getString(msgRes), listener);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(titleRes);
        title.setVisibility(View.VISIBLE);
    }
}
