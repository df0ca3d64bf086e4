package org.cylerix.dk.redfeed.shared;

import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows a progress view while a page loads, stops the refresh indicator
 * when loading ends and remembers the two most recent urls.
 */

public class PageLoadTrackingClient extends WebViewClient {

    private View progressView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds at most the two latest urls, oldest first.
     */
    private final Queue<String> recentUrls = new LinkedList<String>();

    public PageLoadTrackingClient(View progressView, SwipeRefreshLayout layout) {
        super();
        this.progressView = progressView;
        this.refreshLayout = layout;
    }

    @Override
    public void onPageStarted(WebView view, String url,
                              Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        recordUrl(url);

        // Both views are optional, and either may be null.
        if (this.progressView != null)
            this.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (this.progressView != null)
            this.progressView.setVisibility(View.GONE);

        if(this.refreshLayout != null) { //stop here if it is there
            this.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * An error ends loading the same way a finished page does, so the progress view and refresh
     * spinner do not stay on.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (this.progressView != null) {
            this.progressView.setVisibility(View.GONE);
        }
        if(this.refreshLayout != null) { //stop here if it is there
            this.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Records the specified url as one of our most recent two urls.
     */
    public void recordUrl(String url) {
        recentUrls.add(url);
        // A third url drops the first: a, b, c leaves b, c, and getPreviousUrl() returns b.
        if (recentUrls.size() > 2) recentUrls.poll();
    }

    /**
     * Returns the oldest of the recorded urls.
     */
    public String getPreviousUrl() {
        // The cast holds because the field is always a LinkedList. With one recorded url, that url
        // is returned.
        return ((LinkedList<String>) recentUrls).get(0);
    }
}
