/*
 * Steps through a sequence of GIF pages, each with its own title, and tells a GifFinishListener
 * when the user moves past the last page. index is the current page and is shared by the click
 * handler, resetGif and showCurrentGif. Next advances one page; on the last page it switches to a
 * complete label and shows Again, and pressing it past the end dismisses and reports. Again
 * returns to page 0, and the close button dismisses without reporting.
 */
package cn.sellavia.hxtws.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import base.android.app.common.listener.ViewClickListener;
import base.android.app.common.utils.ResUtil;
import base.android.app.common.utils.StringUtils;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.widgets.ScrollingTextView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * <pre>
 *      desc: 显示GIF图片
 * </pre>
 */
public class ShowGifDialog extends AlertDialog {

    private String[] titles;
    private Context context;
    private int index;
    private int[] gifResIds;
    private GifImageView gifView;
    private ScrollingTextView titleView;
    private Button againButton, nextButton;
    private GifFinishListener listener;

    /**
     * titles needs at least as many entries as gifResIds, because both are read with the same
     * index.
     */
    public ShowGifDialog(@NonNull Context context, String[] titles, int gifResIds[], GifFinishListener listener) {
        super(context, R.style.dialog);
        this.context = context;
        this.titles = titles;
        this.gifResIds = gifResIds;
        this.listener = listener;
    }

    private class GifClickHandler extends ViewClickListener {
        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.toolbarRight:
                    dismiss();
                    break;
                case R.id.btnNext:
                    // With three GIFs: index 1 shows page two. Index 2 is the last page, so the
                    // button reads complete and Again appears. Index 3 equals the length, so the
                    // dialog closes and onFinished runs.
                    index++;
                    if (index == gifResIds.length) {
                        dismiss();
                        listener.onFinished();
                        return;
                    } else if (index == gifResIds.length - 1) {
                        nextButton.setText(R.string.complete);
                        againButton.setVisibility(View.VISIBLE);
                    }
                    showCurrentGif();
                    break;
                case R.id.btnAgain:
                    // Restores the controls of a non-final page before jumping back to page 0.
                    againButton.setVisibility(View.GONE);
                    nextButton.setText(R.string.next_work);
                    resetGif();
                    break;
            }
        }
    }

    private void setupTitle() {
        titleView = findViewById(R.id.toolbarTitle);
        titleView.setText(titles[index]);
        findViewById(R.id.toolbarRight).setOnClickListener(new GifClickHandler());
    }

    private void initViews() {

        setupTitle();
        gifView = findViewById(R.id.gifIV);
        nextButton = findViewById(R.id.btnNext);
        againButton = findViewById(R.id.btnAgain);
        againButton.setOnClickListener(new GifClickHandler());
        nextButton.setOnClickListener(new GifClickHandler());
        resetGif();
    }

    private void resetGif() {
        index = 0;
        // Page 0 is set through setBackgroundResource, while later pages are built as a
        // GifDrawable in showCurrentGif.
        gifView.setBackgroundResource(gifResIds[0]);
        titleView.setText(titles[0]);
    }

    private void showCurrentGif() {
        titleView.setText(titles[index]);
        GifDrawable gifDrawable = null;
        try {
            // If the GIF cannot be read, the drawable stays null and the background is cleared.
            gifDrawable = new GifDrawable(context.getResources(), gifResIds[index]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        gifView.setBackground(gifDrawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setGravity(Gravity.CENTER);
        // The constructor's context must be an Activity for this cast to succeed.
        Activity activity = (Activity) context;
        DisplayMetrics d = StringUtils.getDisplayMetrics(activity);
        int padding = ResUtil.getDimensionPixelSize(R.dimen.dp_25);
        w.getDecorView().setPadding(20, padding, 20, padding);
        // Width is 85% of the screen, so 1080 px gives 918 px; height follows the content.
        w.setLayout((int) (d.widthPixels * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.dialog_show_gif);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (gifView != null) {
            gifView = null;
        }
    }

    public interface GifFinishListener {
        void onFinished();
    }
}
