/*
 * Shows a subreddit's sidebar in the right drawer. onCreateView sets up a WebView whose link taps
 * are all intercepted and sent into the app instead of loading in place. bindSubreddit unescapes
 * the subreddit's description HTML and wraps it in a page with viewport metadata and the shared
 * CSS header from Defaults. On the main thread it then loads that page and fills in the URL, the
 * subscriber count, and the subscribe and message-moderators buttons.
 */
package org.cylerix.dk.redfeed;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import net.dean.jraw.models.Subreddit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.PageLoadTrackingClient;

public class DrawerFragmentRight extends BaseFragment {
    private LinearLayout infoLayout;
    private TextView urlView;
    private TextView subscriberCountView;
    private ImageButton subscribeButton;
    private ImageButton messageModsButton;
    private WebView webView;
    private PageLoadTrackingClient webClient;
    private FrameLayout loadingFrame;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_main_drawer_right, container, false);

        infoLayout = (LinearLayout) view.findViewById(R.id.fragment_main_drawer_right_ll_subreddit_info);
        urlView = (TextView) view.findViewById(R.id.fragment_main_drawer_right_tv_url);
        subscriberCountView = (TextView) view.findViewById(R.id.fragment_main_drawer_right_tv_subscriber_count);
        subscribeButton = (ImageButton) view.findViewById(R.id.fragment_main_drawer_right_ib_subscribe);
        messageModsButton = (ImageButton) view.findViewById(R.id.fragment_main_drawer_right_ib_message_mods);
        loadingFrame = (FrameLayout) view.findViewById(R.id.small_loading_frame);
        webView = (WebView) view.findViewById(R.id.fragment_drawer_right_webview);
        // Returning true for every URL keeps the WebView on the rendered sidebar, and each link
        // opens elsewhere.
        webClient = new PageLoadTrackingClient(loadingFrame, null) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reddit links are first offered to GenericRedditOps.handleUrl. Only if it returns
                // false do they open in ContentActivity through a MediaProvider carrying the URL.
                // Any other link goes straight to ContentActivity.
                if (url.startsWith("https://www.reddit.com")) {
                    if (GenericRedditOps.handleUrl(activity, url) == false) {   //not handled by the app itself
                        Intent intent = new Intent(activity, ContentActivity.class);
                        MediaProvider provider = new MediaProvider(activity);
                        provider.url = url;
                        intent.putExtra("mediaProvider", provider);
                        activity.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(activity, ContentActivity.class);
                    MediaProvider provider = new MediaProvider(activity);
                    provider.url = url;
                    intent.putExtra("mediaProvider", provider);
                    activity.startActivity(intent);
                }
                return true;
            }
        };
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient());
        // Zoom, overview mode and wide viewport let the page scale to the drawer. DOM storage,
        // database and app cache are turned on for the page's scripts.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Uses a hardware layer on KitKat and later, and a software layer from Honeycomb up to
        // KitKat. Older versions have no setLayerType, so they are left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return view;
    }

    /**
     * A null subreddit is ignored, and the drawer keeps showing the previous subreddit.
     */
    public void bindSubreddit(final Subreddit subreddit) {
        if (subreddit != null) {
            String html = null;
            // With no description_html the page stays null and the WebView is not reloaded.
            if (subreddit.data("description_html") != null) {
                // The description_html field arrives entity-escaped, so "&lt;p&gt;" must become
                // "<p>" before it can render. Line breaks are removed first.
                String sd = subreddit.data("description_html").replace("\n", "").replace("\r", "");
                sd = StringEscapeUtils.unescapeHtml4(sd);
                // The viewport meta fixes the width to the device at scale 1 with user scaling
                // off. Defaults' cssHeader sits between the head and the body.
                html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\"><meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\"><meta name=\"HandheldFriendly\" content=\"true\"></head>" +
                        Defaults.getInstance().cssHeader +
                        "<body>" + sd + "</body></html>";
            }
            final String finalHtml = html;
            Defaults.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    long subscribers = 0;
                    if (finalHtml != null) {
                        webView.loadDataWithBaseURL("https://www.reddit.com", finalHtml, "text/html", "utf-8", null);
                    }
                    // The count is read only when the raw field is present and is neither empty
                    // nor "null"; otherwise subscribers stays 0.
                    if (subreddit.data("subscribers") != null && subreddit.data("subscribers").equals("") == false && subreddit.data("subscribers").equals("null") == false) {   //subscribers may be empty or null or a real count
                        subscribers = subreddit.getSubscriberCount();
                    }

                    // Only a count of -1 from getSubscriberCount hides the info block.
                    if (subscribers != -1) {
                        infoLayout.setVisibility(View.VISIBLE);
                        urlView.setText(subreddit.getRelativeLocation());
                        // Zero is shown as a bare "0". Other counts go through the x_subscribers
                        // string with grouping, so 1234567 is shown as "1,234,567".
                        if (subscribers == 0) {
                            subscriberCountView.setText("0");
                        } else {
                            DecimalFormat myFormatter = new DecimalFormat("#,###");
                            subscriberCountView.setText(getResources().getString(R.string.x_subscribers, myFormatter.format(subreddit.getSubscriberCount())));
                        }
                        // A missing "user_is_subscriber" field counts as not subscribed. The
                        // button's tag is 1 when subscribed and 0 when not.
                        if (subreddit.getDataNode() != null && subreddit.getDataNode().has("user_is_subscriber") && subreddit.isUserSubscriber()) {
                            subscribeButton.setImageResource(R.drawable.ic_hide_grey);
                            subscribeButton.setTag(1);
                        } else {
                            subscribeButton.setImageResource(R.drawable.ic_control_point_grey);
                            subscribeButton.setTag(0);
                        }
                        subscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes the button itself along with the subreddit to
                                // addRemoveSubreddit.
                                GenericRedditOps.addRemoveSubreddit(activity, subscribeButton, subreddit);
                            }
                        });
                        messageModsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The right drawer is closed before the composer opens. This block
                                // depends on the host being a MainActivity.
                                if (activity != null) {
                                    ((MainActivity) activity).getDrawerLayout().closeDrawer(Gravity.RIGHT);
                                    ((MainActivity) activity).openMessageComposer(subreddit);
                                }
                            }
                        });
                    } else {
                        infoLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
