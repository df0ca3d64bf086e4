/*
 * Extends WebView with a page listener and full-screen playback. The constructor installs its own
 * WebViewClient and WebChromeClient, which pass page-finished and progress events to the
 * PageListener when one is set. Calling setWebViewClient or setWebChromeClient again replaces them
 * and ends this forwarding. For full-screen content, the page's view is added to the parent, which
 * must be a ViewGroup, and this view stays hidden until the page leaves full screen.
 */
package org.cylerix.dk.redfeed.customwidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that reports progress and finished pages to a PageListener and shows HTML5 full-screen
 * content (video) over itself in its parent.
 */
public class HTML5WebView extends WebView {

    public interface PageListener {
        void onProgressChanged(int progress);

        void onPageFinished(WebView view, String url);
    }

    private PageListener pageListener;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageListener != null) {
                    pageListener.onPageFinished(view, url);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (pageListener != null) {
                    pageListener.onProgressChanged(newProgress);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one full-screen view is allowed at a time; a second request is refused at
                // once by reporting it hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                ((ViewGroup) getParent()).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                ((ViewGroup) getParent()).removeView(customView);
                customView = null;
                setVisibility(View.VISIBLE);
                customViewCallback.onCustomViewHidden();
            }
        });
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }
}
