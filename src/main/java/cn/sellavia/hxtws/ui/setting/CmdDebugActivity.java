/*
 * Provides a debug page for sending raw hex commands to the earbuds and viewing their replies.
 * Tapping send strips spaces from the text in etCmd, converts it from hex to bytes and sends it
 * through ConnectionState to each side that is connected. Replies arrive as event-bus messages.
 * onEventBusMessage shows the bytes of each type-240 event as hex in tvShowNotify, replacing the
 * previous reply. The clear entry blanks that view.
 */
package cn.sellavia.hxtws.ui.setting;

import hearing.device.sdk.core.EarSide;

import hearing.device.sdk.util.ConnectionState;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import base.android.app.common.listener.ViewClickListener;

import base.android.app.common.utils.StringUtils;
import base.android.app.common.utils.ToastUtil;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;
import com.sandy.guoguo.babylib.utils.eventbus.MdlEventBus;

public class CmdDebugActivity extends BaseActivity {

    private EditText etCmd;
    private TextView tvShowNotify;

    @Override
    protected void initView() {

        showBackButton();
        //发送按钮
        findView(R.id.tvSend).setOnClickListener(new CommandClickListener());
        //清除按钮
        findView(R.id.tvClearNotify).setOnClickListener(new CommandClickListener());
        etCmd = findView(R.id.etCmd);
        tvShowNotify = findView(R.id.tvShowNotify);

    }



    /**
     * 接收耳机发过来的响应信息
     */
    @Override
    public void onEventBusMessage(MdlEventBus event) {
        super.onEventBusMessage(event);
        // Events of other types are left to the base handling called above. For type 240 the data
        // field is cast straight to a byte array.
        if (event.eventType == 240) {
            byte[] notify = (byte[]) event.data;
            tvShowNotify.setText(StringUtils.toHex(notify));
        }
    }

    private void showBackButton() {
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_cmd_debug;
    }



    @Override
    protected int getTitleResId() {
        return R.string.cmd_debug;
    }



    private class CommandClickListener extends ViewClickListener{
        @Override
        public void onViewClick(View v) {
            int id = v.getId();
            if (id == R.id.tvSend) {// 点击发送按钮
                String cmd = StringUtils.getText(etCmd);
                cmd = cmd.replace(" ", "");
                cmd = cmd.replace(" ", "");
                // The empty check runs after stripping spaces, so input made only of spaces, such
                // as "  ", is refused with a notice instead of being sent.
                if (TextUtils.isEmpty(cmd)) {
                    ToastUtil.show("命令不能为空");
                    return;
                }
                if(!ConnectionState.isLeftConnected() && !ConnectionState.isRightConnected()){
                    ToastUtil.show("先连接设备");
                    return;
                }
                // Each side is checked on its own. With both connected, the same command goes to
                // the left first and then the right, and hexToBytes runs once per side.
                if (ConnectionState.isLeftConnected()) {
                    ConnectionState.send(EarSide.Left, StringUtils.hexToBytes(cmd));
                }
                if (ConnectionState.isRightConnected()) {
                    ConnectionState.send(EarSide.Right, StringUtils.hexToBytes(cmd));
                }

            }else if (id == R.id.tvClearNotify) {//点击清除
                tvShowNotify.setText("");
            }
        }
    }
}
