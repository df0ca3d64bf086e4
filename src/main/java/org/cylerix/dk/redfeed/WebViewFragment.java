/*
 * Shows the url of a MediaProvider in a WebView and offers navigation, sharing, copying, a desktop
 * user agent and a way to write out the page's HTML. onCreate reads the arguments Bundle built by
 * newInstance, and onCreateView picks one of two setups depending on whether the layout holds a
 * plain WebView or an HTML5WebViewWrapper. Both setups run a script after each finished page load
 * that hands the page HTML to HtmlBridge, and onActivityResult later writes that HTML to a file.
 * Loading goes through showContent and then loadMedia. Outside a pager this happens at view
 * creation; inside a pager the owner must call showContent itself, after updateArguments if it
 * reuses the fragment.
 */
package org.cylerix.dk.redfeed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.cylerix.dk.helpers.AppUtils;
import org.cylerix.dk.redfeed.customwidget.HTML5WebView;
import org.cylerix.dk.redfeed.customwidget.HTML5WebViewWrapper;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.ClipboardUtils;
import org.cylerix.dk.redfeed.shared.ColorUtils;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FrameLayoutController;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.PageLoadTrackingClient;

/**
 * Fragment that displays media or plain urls in a WebView.
 */
public class WebViewFragment extends BaseFragment implements FrameLayoutController {

    private ProgressBar progressBar;
    private WebView webView;
    private MediaProvider mediaProvider;
    private String permalink;
    private String fullname;
    private boolean isInPager;
    private Toolbar toolbar = null;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout toolbarLayout;
    private View rootView;
    private boolean toolbarVisible = true;
    private FrameLayout fullscreenLayout;
    private int actionBarSize = 0;
    private HtmlBridge htmlBridge;
    private String userAgent;
    private String desktopUserAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
    private boolean desktopMode = false;
    private PageLoadTrackingClient pageClient;

    /**
     * Packs the arguments into a Bundle so they survive fragment recreation; onCreate reads them
     * back under the same keys "mp", "permalink", "fullname" and "isinpager".
     */
    public static WebViewFragment newInstance(MediaProvider mediaProvider, String permalink, String fullname, boolean isInPager) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mp", mediaProvider);
        bundle.putString("permalink", permalink);
        bundle.putString("fullname", fullname);
        bundle.putBoolean("isinpager", isInPager);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    /**
     * Same as the four-argument factory with isInPager set to false, so onCreateView loads the
     * media at once.
     */
    public static WebViewFragment newInstance(MediaProvider mediaProvider, String permalink, String fullname) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mp", mediaProvider);
        bundle.putString("permalink", permalink);
        bundle.putString("fullname", fullname);
        bundle.putBoolean("isinpager", false);
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so all state
     * must come back through the arguments Bundle rather than constructor parameters.
     */
    public WebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: no provider, no permalink, no fullname
        // and not in a pager, so loadMedia then loads nothing.
        if (getArguments() != null) {
            mediaProvider = (MediaProvider) getArguments().getSerializable("mp");
            permalink = getArguments().getString("permalink", null);
            fullname = getArguments().getString("fullname", null);
            isInPager = getArguments().getBoolean("isinpager", false);
        }
        // The options menu is requested everywhere except on a tablet in landscape, where
        // showContent makes the inline toolbar layout visible instead.
        if (!(AppUtils.getInstance(activity).isTablet() && AppUtils.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE)) {
            setHasOptionsMenu(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress_view);
        // The layout can hold either a plain WebView or an HTML5WebViewWrapper; isPlain records
        // which one was found so the matching client setup runs below.
        View view = rootView.findViewById(R.id.fragment_webview_webview);
        boolean isPlain;
        if (view instanceof WebView) {
            this.webView = (WebView) view;
            isPlain = true;
        } else {
            this.webView = ((HTML5WebViewWrapper) view).getWebView();
            isPlain = false;
        }
        // WebView timers are paused for all WebViews in the process by pauseTimers in
        // onDestroyView, so a new view created after an earlier destroy must resume them or its
        // pages stay frozen.
        this.webView.resumeTimers();
        // The default user agent is kept so the desktop mode toggle can restore it.
        userAgent = this.webView.getSettings().getUserAgentString();
        // The page script of both branches hands the page's HTML to this object.
        htmlBridge = new HtmlBridge();
        // The name "HTMLOUTASD" must match the window.HTMLOUTASD object that the page-finished
        // scripts of both branches call.
        this.webView.addJavascriptInterface(htmlBridge, "HTMLOUTASD");
        if (isPlain) {
            final WebView w = this.webView;
            // PageLoadTrackingClient gets the progress bar and the swipe layout; the override adds
            // the toolbar title, the pre-Lollipop redraw and the HTML capture on top of its own
            // page-finished handling.
            pageClient = new PageLoadTrackingClient(progressBar, swipeRefresh) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (toolbar != null) {
                        // update the toolbar title and subtitle on the main thread
                        final WebView v = view;
                        final String u = url;
                        // onPageFinished can be called off the main thread relative to the
                        // toolbar, so the title and subtitle update is posted to it.
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                toolbar.setTitle(v.getTitle());
                                toolbar.setSubtitle(u);
                            }
                        });
                    }
                    // Before Lollipop each finished load is followed by a forced redraw through
                    // refreshWebView.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        refreshWebView();
                    }
                    // Runs after every finished load, so htmlBridge holds the HTML of the latest
                    // page. innerHTML leaves out the html element itself, so the script wraps the
                    // result in html tags again.
                    view.loadUrl("javascript:(function() { window.HTMLOUTASD." +
                            "setHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" +
                            "})();");
                }
            };
            w.setWebViewClient(pageClient);
            // The chrome client feeds load progress, from 0 to 100, into the progress bar.
            w.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                }
            });
            // JavaScript must be on for the HTML capture script. Wide viewport with overview mode
            // fits pages to the screen width, zoom gestures are allowed while the on-screen zoom
            // controls stay hidden, and LOAD_NO_CACHE fetches each page from the network.
            w.getSettings().setJavaScriptEnabled(true);
            w.getSettings().setBuiltInZoomControls(true);
            w.getSettings().setSupportZoom(true);
            w.getSettings().setLoadWithOverviewMode(true);
            w.getSettings().setUseWideViewPort(true);
            w.getSettings().setDomStorageEnabled(true);
            w.getSettings().setDatabaseEnabled(true);
            w.getSettings().setAppCacheEnabled(true);
            w.getSettings().setDisplayZoomControls(false);
            w.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            w.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            // In this branch the wrapped view is an HTML5WebView, which reports progress and page
            // completion through a single PageListener instead of separate clients.
            HTML5WebView html5WebView = (HTML5WebView) this.webView;
            html5WebView.setPageListener(new HTML5WebView.PageListener() {
                @Override
                public void onProgressChanged(int progress) {
                    progressBar.setProgress(progress);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (toolbar != null) {
                        // update the toolbar title and subtitle on the main thread
                        final WebView v = view;
                        final String u = url;
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                toolbar.setTitle(v.getTitle());
                                toolbar.setSubtitle(u);
                            }
                        });
                    }
                    // Here the progress bar is hidden and the view invalidated directly, with no
                    // pre-Lollipop touch redraw.
                    progressBar.setVisibility(View.GONE);
                    webView.invalidate();
                    view.loadUrl("javascript:(function() { window.HTMLOUTASD." +
                            "setHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" +
                            "})();");
                }
            });
            // Same settings as the plain branch, so both setups load and render pages alike.
            html5WebView.getSettings().setJavaScriptEnabled(true);
            html5WebView.getSettings().setBuiltInZoomControls(true);
            html5WebView.getSettings().setSupportZoom(true);
            html5WebView.getSettings().setLoadWithOverviewMode(true);
            html5WebView.getSettings().setUseWideViewPort(true);
            html5WebView.getSettings().setDomStorageEnabled(true);
            html5WebView.getSettings().setDatabaseEnabled(true);
            html5WebView.getSettings().setAppCacheEnabled(true);
            html5WebView.getSettings().setDisplayZoomControls(false);
            html5WebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            html5WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        toolbarLayout = (LinearLayout) rootView.findViewById(R.id.fragment_webview_ll_toolbar);
        // Only on tablets the inline toolbar buttons are wired up, each tinted with the theme's
        // primary text color.
        if (AppUtils.getInstance(activity).isTablet()) {
            rootView.findViewById(R.id.fragment_webview_iv_fullscreen_logo).setVisibility(View.VISIBLE);
            ImageButton hide = (ImageButton) rootView.findViewById(R.id.fragment_webview_ib_hide);
            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides both this fragment's root and the fullscreen container; showContent
                    // makes both visible again.
                    rootView.setVisibility(View.GONE);
                    if (fullscreenLayout != null) {
                        fullscreenLayout.setVisibility(View.GONE);
                    }
                }
            });
            hide.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
            ImageButton back = (ImageButton) rootView.findViewById(R.id.fragment_webview_ib_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                }
            });
            back.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
            ImageButton forward = (ImageButton) rootView.findViewById(R.id.fragment_webview_ib_forward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });
            forward.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
            ImageButton copy = (ImageButton) rootView.findViewById(R.id.fragment_webview_ib_copy);
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtils utils = new ClipboardUtils();
                    // Copies the provider's url, not the address of the page the user may have
                    // navigated to since.
                    utils.copyToClipboard(activity, mediaProvider.url);
                }
            });
            copy.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
            ImageButton fullscreen = (ImageButton) rootView.findViewById(R.id.fragment_webview_ib_fullscreen);
            fullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same MediaProvider in ContentActivity, passed as an intent extra.
                    Intent intent = new Intent(activity, ContentActivity.class);
                    intent.putExtra("mediaProvider", mediaProvider);
                    activity.startActivity(intent);
                }
            });
            fullscreen.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
            ImageButton external = (ImageButton) rootView.findViewById(R.id.fragment_webview_ib_external);
            external.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaProvider.url));
                    activity.startActivity(intent);
                }
            });
            external.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        }
        // Reads the theme's action bar height in pixels, with -1 if the attribute isn't found; the
        // TypedArray is recycled right after the read.
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = {android.support.design.R.attr.actionBarSize};
        TypedArray styledAttributes = activity.obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        // In a pager nothing loads until the owner calls showContent, so pages that aren't on
        // screen don't fetch their urls.
        if (!isInPager) {
            showContent();
        }
        return rootView;
    }

    /**
     * Refresh the WebView for rendering bugs on Jelly bean and Kit Kat.
     */
    private void refreshWebView() {
        // The redraw is posted so it runs after the current pass. The inner null check is needed
        // because onDestroyView may clear webView before the runnable runs. It invalidates the
        // view and then dispatches a synthetic ACTION_UP at (0, 0) whose event time is 100 ms
        // after its down time.
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.invalidate();
                        MotionEvent e = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP, 0f, 0f, 0
                        );
                        webView.dispatchTouchEvent(e);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Clears history and cache, loads about:blank to stop the current page, and pauses timers.
        // Setting webView to null lets onResume, onPause and a pending refresh runnable skip the
        // destroyed view.
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank"); // clears current page
        webView.pauseTimers();
        webView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView is null after onDestroyView while the fragment itself can live on, so the
        // lifecycle forwarding is guarded.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Load media.
     */
    public void loadMedia() {
        // webView must already exist from onCreateView; with no provider set nothing is loaded.
        if (mediaProvider != null) {
            webView.loadUrl(mediaProvider.url);
        }
    }

    /**
     * Applies the given colors to the progress views, status bar, swipe refresh and toolbar.
     *
     * @param bgColor   background color
     * @param textColor foreground color
     */
    private void applyThemeColors(final int bgColor, final int textColor, final boolean tintCloseAndBackIcon) {
        // The view under small_loading_progress_view differs by API level. From Ice Cream Sandwich
        // up to KitKat it is a ProgressWheel tinted through setBarColor; from Lollipop on it is a
        // ProgressBar whose indeterminate drawable gets a color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ProgressBar p = (ProgressBar) rootView.findViewById(R.id.loading_progress_view);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ProgressWheel pw = (ProgressWheel) rootView.findViewById(R.id.small_loading_progress_view);
                pw.setBarColor(textColor);
            } else {
                ProgressBar smallProgressBar = (ProgressBar) rootView.findViewById(R.id.small_loading_progress_view);
                smallProgressBar.getIndeterminateDrawable().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }

        }
        // The status bar takes textColor, while the swipe spinner cycles between bgColor and
        // textColor.
        Defaults.applyStatusBarColor(activity.getWindow(), textColor);
        swipeRefresh.setColorSchemeColors(bgColor, textColor);
        if (toolbar != null) {
            Defaults.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The title and navigation icon get a color that contrasts with bgColor at a
                    // ratio of 3; the background is always set, the tint only when
                    // tintCloseAndBackIcon is true.
                    int color = ColorUtils.getContrastingTextColor(bgColor, 3f);
                    if (tintCloseAndBackIcon) {
                        toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        toolbar.setTitleTextColor(color);
                    }
                    toolbar.setBackgroundColor(bgColor);
                }
            });
        }
    }

    /**
     * Shows the content and loads the media.
     */
    public void showContent() {
        // Called at view creation outside a pager, on refresh and on the desktop mode toggle; each
        // call reloads mediaProvider.url from the start, so pages reached by navigation are left.
        AppUtils instance = AppUtils.getInstance(activity);
        if (instance.isTablet() && AppUtils.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            toolbarLayout.setVisibility(View.VISIBLE);
        }
        // The fullscreen logo shown on tablets is hidden once content is shown.
        rootView.findViewById(R.id.fragment_webview_iv_fullscreen_logo).setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        if (fullscreenLayout != null) {
            fullscreenLayout.setVisibility(View.VISIBLE);
        }
        loadMedia();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inside a pager this fragment adds no menu items of its own.
        if (!isInPager) {
            inflater.inflate(R.menu.menu_webview, menu);
            MenuItem refresh = menu.findItem(R.id.menu_webview_action_refresh);
            refresh.getIcon().setColorFilter(Defaults.getThemeColor(activity, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
            MenuItem fullscreen = menu.findItem(R.id.menu_webview_action_fullscreen);
            fullscreen.getIcon().setColorFilter(Defaults.getThemeColor(activity, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);

            // show the comments menu item only when there is a permalink
            MenuItem item = menu.findItem(R.id.menu_webview_action_comments);
            // The comments action needs a permalink for GenericRedditOps.openDetail, so it is
            // hidden when there is none.
            if (permalink == null) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
            item = menu.findItem(R.id.menu_webview_action_desktop_mode);
            // The desktop mode title is the menu_webview_desktop_mode string formatted with the
            // "off" string.
            item.setTitle(activity.getResources().getString(R.string.menu_webview_desktop_mode, activity.getResources().getString(R.string.off)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case hands the item on to the superclass after its own action and returns that
        // result.
        switch (item.getItemId()) {
            // refresh the webview
            case R.id.menu_webview_action_refresh:
                showContent();
                return super.onOptionsItemSelected(item);
            // show or hide the toolbar
            case R.id.menu_webview_action_fullscreen:
                // toolbarVisible flips only when a toolbar has been set, so the flag stays in step
                // with the toolbar's real visibility.
                if (toolbar != null) {
                    if (toolbarVisible) {
                        toolbar.setVisibility(View.GONE);
                    } else {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                    toolbarVisible = !toolbarVisible;
                }
                return super.onOptionsItemSelected(item);
            // navigate back in the web-view
            case R.id.menu_webview_action_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return super.onOptionsItemSelected(item);
            case R.id.menu_webview_action_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return super.onOptionsItemSelected(item);
            // open comments from web-view
            case R.id.menu_webview_action_comments:
                // Opens the detail screen for this post with its permalink, large thumbnail and
                // fullname.
                GenericRedditOps.openDetail(activity, permalink, mediaProvider.getThumbLarge(), fullname, null, null);
                return super.onOptionsItemSelected(item);
            // open external browser
            case R.id.menu_webview_action_open_external:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaProvider.url));
                activity.startActivity(intent);
                return super.onOptionsItemSelected(item);
            // share url
            case R.id.menu_webview_action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, mediaProvider.title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, mediaProvider.url);
                // The chooser lets the user pick the app that receives the title as subject and
                // the url as text.
                activity.startActivity(Intent.createChooser(sendIntent, ""));
                return super.onOptionsItemSelected(item);
            // copy url to clipboard
            case R.id.menu_webview_action_copy_url:
                ClipboardUtils.copyToClipboard(activity, mediaProvider.url);
                return super.onOptionsItemSelected(item);
            // toggle desktop mode and reload
            case R.id.menu_webview_action_desktop_mode:
                // Switching the agent and then calling showContent reloads the url under the new
                // agent. The first tap sets the desktop agent and the "on" title; the next tap
                // restores the saved userAgent and the "off" title.
                if (!desktopMode) {
                    webView.getSettings().setUserAgentString(desktopUserAgent);
                    item.setTitle(activity.getResources().getString(R.string.menu_webview_desktop_mode, activity.getResources().getString(R.string.on)));
                } else {
                    webView.getSettings().setUserAgentString(userAgent);
                    item.setTitle(activity.getResources().getString(R.string.menu_webview_desktop_mode, activity.getResources().getString(R.string.off)));
                }
                desktopMode = !desktopMode;
                showContent();
                return super.onOptionsItemSelected(item);
            // unknown id, leave it to the superclass
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public boolean isShown() {
        // Returns true only when the toolbar was hidden and this call has shown it again; when it
        // is already visible, returns false and changes nothing.
        boolean returnVal = true;
        if (!toolbarVisible) {
            toolbarVisible = true;
            toolbar.setVisibility(View.VISIBLE);
        } else {
            returnVal = false;
        }
        return returnVal;
    }

    @Override
    public void showIn(FrameLayout fullscreen) {
        // Stores the container that showContent and the hide button show and hide along with this
        // fragment.
        fullscreenLayout = fullscreen;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1 the returned URI's path is used as a file path, and the HTML captured
        // at the last finished load is written to it with the default charset. An IOException
        // shows a generic error snackbar.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (data.getData() != null) {
                            String path = data.getData().getPath();
                            File f = new File(path);
                            try {
                                FileOutputStream fos = new FileOutputStream(f);
                                OutputStreamWriter osw = new OutputStreamWriter(fos);
                                osw.write(htmlBridge.getHtml());
                                osw.flush();
                                osw.close();
                                fos.close();
                            } catch (IOException ex) {
                                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public class HtmlBridge {

        /**
         * Holds the latest HTML that a page-finished script has handed over; null until the first
         * page finishes loading.
         */
        private String html;

        public String getHtml() {
            return html;
        }

        @JavascriptInterface
        public void setHtml(String html) {
            this.html = html;
        }
    }

    /**
     * Lets a pager reuse this fragment for another item. Nothing reloads here, so the caller must
     * call showContent afterwards. When the fragment is attached the options menu is rebuilt so
     * the comments item follows the new permalink.
     */
    public void updateArguments(MediaProvider mediaProvider, String permalink, String fullname, boolean isInPager, FrameLayout fullscreenLayout) {
        this.mediaProvider = mediaProvider;
        this.permalink = permalink;
        this.fullname = fullname;
        this.isInPager = isInPager;
        this.fullscreenLayout = fullscreenLayout;
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
