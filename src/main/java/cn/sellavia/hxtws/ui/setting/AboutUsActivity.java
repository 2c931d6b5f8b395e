/*
 * Shows the about-us page by reading the text asset named about_us line by line into a
 * StringBuilder. initView places the result in tvContent. If the asset cannot be opened or read,
 * the exception is printed and whatever was read so far is shown, which may be nothing.
 */
package cn.sellavia.hxtws.ui.setting;

import android.view.View;
import android.widget.TextView;

import cn.sellavia.diontws.android.R;

import com.sandy.guoguo.babylib.ui.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutUsActivity extends BaseActivity {


    // 加载关于我们信息
    private String loadAboutText() {
        StringBuilder sb = new StringBuilder();
        try {
            InputStreamReader streamReader = new InputStreamReader(getResources().getAssets().open("about_us"));
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                // readLine drops each line's own terminator, whether "\n" or "\r\n", so a single
                // "\n" is put back. A file whose last line has no terminator still ends with one
                // here.
                sb.append(nextLine);
                // 每行末尾补上换行符
                sb.append("\n");
            }
            bufferedReader.close();
            streamReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private void showBackButton() {
        //后退按钮显示
        findView(R.id.toolbarLeft).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        showBackButton();
        ((TextView)findView(R.id.tvContent)).setText(loadAboutText());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected int getTitleResId() {
        return R.string.about;
    }

}
