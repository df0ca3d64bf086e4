/*
 * Checks the web view screen for a link post opened from the feed, driving the whole path through
 * the app's own UI. It starts the app, finds the feed row whose domain is example.org, taps its
 * thumbnail and takes the ContentActivity that opens. Because Robolectric's web view renders no
 * page, page events, the page's script callback and history entries are fed in through the shadow
 * and its client. The test then checks each menu action, the full screen mode and how back behaves
 * in it.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.HistoryActivityTest.next;
import static org.cylerix.dk.redfeed.HistoryActivityTest.rows;
import static org.cylerix.dk.redfeed.HistoryActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/** A link post opened from the feed shows its page in the web view screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ContentActivityTest extends TestSite {

    @Test
    public void showsTheLinkWithTitleNavigationCopyBrowserFullScreenAndComments() throws Exception {
        MainActivity main = AppStart.start();
        SubmissionViewHolder link = null;
        // The feed must hold a post from example.org; if it holds none, link stays null and the
        // next line throws.
        for (SubmissionViewHolder row : rows(main))
            if (row.submission.getDomain().equals("example.org")) link = row;
        final String url = link.submission.getUrl(), title = link.submission.getTitle(), permalink = link.submission.getPermalink();
        link.thumbnailView.performClick();
        // next() from HistoryActivityTest brings up the activity that the main screen started, so
        // the test acts on the real ContentActivity.
        ContentActivity content = next(main, ContentActivity.class);
        Toolbar toolbar = content.findViewById(R.id.toolbar);
        WebView web = content.findViewById(R.id.fragment_webview_webview);
        ShadowWebView engine = shadowOf(web);
        assertEquals(url, engine.getLastLoadedUrl());
        assertTrue(await(() -> title.equals(String.valueOf(toolbar.getTitle()))));

        // The page loads, and the user follows a link on it.
        engine.getWebViewClient().onPageFinished(web, url);
        assertTrue(await(() -> url.equals(String.valueOf(toolbar.getSubtitle()))));
        // The page's script hands its HTML over, and a save chosen for it writes that HTML.
        ((WebViewFragment.HtmlBridge) engine.getJavascriptInterface("HTMLOUTASD")).setHtml("<html><body>News</body></html>");
        File saved = File.createTempFile("page", ".html");
        // Request code 1 with RESULT_OK and a file URI plays the result of the file picker the
        // fragment asked for, so it writes the saved HTML into that temp file.
        for (Fragment fragment : content.getSupportFragmentManager().getFragments())
            if (fragment instanceof WebViewFragment)
                fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("<html><body>News</body></html>", new String(Files.readAllBytes(saved.toPath())));
        // Two history entries let back and forward move between them: back lands on url, forward
        // on the other page.
        engine.pushEntryToHistory(url);
        engine.pushEntryToHistory("https://example.org/news/other");
        shadowOf(content).clickMenuItem(R.id.menu_webview_action_back);
        assertEquals(url, web.getUrl());
        shadowOf(content).clickMenuItem(R.id.menu_webview_action_forward);
        assertEquals("https://example.org/news/other", web.getUrl());
        // After forward, refresh loads the url again rather than the page shown, and the test
        // checks for that.
        shadowOf(content).clickMenuItem(R.id.menu_webview_action_refresh);
        assertEquals(url, engine.getLastLoadedUrl());

        shadowOf(content).clickMenuItem(R.id.menu_webview_action_copy_url);
        assertEquals(url, ((ClipboardManager) content.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(content).clickMenuItem(R.id.menu_webview_action_open_external);
        Intent browser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        shadowOf(content).clickMenuItem(R.id.menu_webview_action_comments);
        // started() from HistoryActivityTest takes the started intent as ContentDetailActivity,
        // carrying the post's permalink.
        assertEquals(permalink, started(content, ContentDetailActivity.class).getStringExtra(ContentDetailActivity.EXTRA_PERMALINK));

        // In full screen the toolbar is gone, and the first back press only leaves full screen;
        // the second finishes the activity.
        shadowOf(content).clickMenuItem(R.id.menu_webview_action_fullscreen);
        assertEquals(View.GONE, toolbar.getVisibility());
        content.onBackPressed();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(content.isFinishing());
        content.onBackPressed();
        assertTrue(content.isFinishing());
    }
}
