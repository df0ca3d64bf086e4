/*
 * Hosts an HTML5WebView created in code so that layouts can declare it. This frame is the parent
 * that its full-screen views are added to. getWebView returns it typed as WebView, so calling
 * setPageListener needs a cast.
 */
package org.cylerix.dk.redfeed.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Layout element holding an HTML5WebView; full-screen content is shown over it in this frame.
 */
public class HTML5WebViewWrapper extends FrameLayout {

    private final HTML5WebView webView;

    public HTML5WebViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new HTML5WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }
}
