package com.sandy.guoguo.babylib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.io.IOException;

import cn.sellavia.diontws.android.R;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * A title, a message, an animation and cancel/confirm buttons. Confirm only notifies; cancel
 * notifies and closes the dialog only when continueOnCancel() allows it. The back key does not
 * close it.
 */
public class GifDialog extends Dialog {
    private final ButtonListener listener;

    public interface ButtonListener {
        void onCancel();

        void onConfirm();

        boolean continueOnCancel();
    }

    public GifDialog(Context context, String title, String msg, ButtonListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_gif);
        setCancelable(false);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvMessage)).setText(msg);
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            listener.onCancel();
            if (listener.continueOnCancel()) dismiss();
        });
        findViewById(R.id.btnConfirm).setOnClickListener(v -> listener.onConfirm());
    }

    public void setGif(int resId) {
        GifImageView view = findViewById(R.id.gifView);
        try {
            view.setImageDrawable(new GifDrawable(getContext().getResources(), resId));
        } catch (IOException e) {
            view.setImageDrawable(null);
        }
    }
}
