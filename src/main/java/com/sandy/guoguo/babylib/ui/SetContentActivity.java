/*
 * Edits one text passed in by intent. initView fills the title, label and field from the extras.
 * It turns the toolbar's right view into a save button that returns the field's text with
 * RESULT_OK. Leaving by back or the left toolbar view goes through exitActivity, which sets no
 * result, so the caller gets RESULT_CANCELED.
 */
package com.sandy.guoguo.babylib.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import base.android.app.common.utils.StringUtils;
import cn.sellavia.diontws.android.R;

/**
 * Edits one text: the title "_TITLE", the field's label "_LABEL" and the starting text
 * "_CONTENT" come in; save returns RESULT_OK with the text in "_CONTENT".
 */
public class SetContentActivity extends BaseActivity {
    private EditText contentEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_content;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // Only its visibility is set here; BaseActivity already bound its click to exitActivity.
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
        toolbarTitle.setText(intent.getStringExtra("_TITLE"));
        ((TextView) findView(R.id.tvLabel)).setText(intent.getStringExtra("_LABEL"));
        contentEdit = findView(R.id.etContent);
        String content = intent.getStringExtra("_CONTENT");
        // A missing extra leaves the field empty; otherwise the cursor goes to the end, e.g.
        // position 5 for "Hello".
        if (content != null) {
            contentEdit.setText(content);
            contentEdit.setSelection(content.length());
        }
        TextView save = findView(R.id.toolbarRight);
        save.setText(R.string.save);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("_CONTENT", StringUtils.getText(contentEdit)));
            finish();
        });
    }
}
