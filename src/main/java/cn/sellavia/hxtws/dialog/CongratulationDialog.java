/*
 * Shows a full-screen message with one next button; touches outside do not close it, and the
 * button reports to NextListener before closing the dialog.
 */
package cn.sellavia.hxtws.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;

import cn.sellavia.diontws.android.R;

public class CongratulationDialog extends AlertDialog {
    private String message;
    private NextListener nextListener;

    public interface NextListener {
        void onNext();
    }

    /**
     * The message is kept until onCreate writes it into tvMsg; the listener must be non-null
     * because the click handler calls it without a check.
     */
    public CongratulationDialog(@NonNull Context _context, String msg, NextListener _nextListener) {
        super(_context, R.style.dialog);
        message = msg;
        nextListener = _nextListener;
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tvMsg)).setText(message);
        findViewById(R.id.tvNext).setOnClickListener(new NextClickListener());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        // Both dimensions match the parent, so the dialog window fills the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(R.layout.dialog_congratulation);
        setCanceledOnTouchOutside(false);

        setupViews();
    }

    private class NextClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            // Only tvNext calls onNext, but any click routed here closes the dialog.
            if (id == R.id.tvNext) {
                // onNext runs while the dialog is still showing, before dismiss.
                nextListener.onNext();
            }
            dismiss();
        }
    }
}
