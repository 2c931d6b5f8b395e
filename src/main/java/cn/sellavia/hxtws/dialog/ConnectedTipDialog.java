/*
 * Shows a full-screen tip with an optional message and one button; a tap calls connected on the
 * listener and then closes the dialog, and touches outside do not close it.
 */
package cn.sellavia.hxtws.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

public class ConnectedTipDialog extends AlertDialog {
    private String message;
    private Context context;
    private ConnectedListener listener;

    public interface ConnectedListener {
        void connected();
    }

    /**
     * The context must be an Activity because onCreate casts it, and the listener must be non-null
     * because the click handler calls it without a check.
     */
    public ConnectedTipDialog(@NonNull Context _context, String msg, ConnectedListener _listener) {
        super(_context, R.style.dialog);
        context = _context;
        message = msg;

        listener = _listener;
    }

    private void setupViews() {
        TextView tvMsg = findViewById(R.id.tvMsg);

        // A null or empty message hides the text view instead of leaving a blank line.
        if (TextUtils.isEmpty(message)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(message);
        }

        findViewById(R.id.tvGo2Next).setOnClickListener(new GoNextClickListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtil.log("ConnectedTipDialog----onCreate");
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        StringUtils.getDisplayMetrics((Activity) context);

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(R.layout.dialog_connected_tip);
        setCanceledOnTouchOutside(false);

        setupViews();
    }


    private class GoNextClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.tvGo2Next) {
                // The listener runs first; the dismiss outside the if then closes the dialog for
                // any click this listener receives.
                listener.connected();
            }
            dismiss();
        }
    }
}
