package cn.sellavia.hxtws.widgets;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text that opens its URL with whatever app views it, usually a browser.
 */
public class UrlLinkSpan extends ClickableSpan {

    private final String url;

    public UrlLinkSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
