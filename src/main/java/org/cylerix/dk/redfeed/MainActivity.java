/*
 * Hosts the main reddit browsing screen in one of two modes, chosen by the "isMultis" intent
 * extra: a subreddit mode and a multireddit mode, each with its own layout and its own pair of
 * drawer fragments. In both modes the ViewPager gets the filtered SUBREDDIT sort orders and a
 * reflected MainFragment.newInstance factory through FactoryPagerAdapter. Choosing a subreddit
 * goes through loadSubreddit, which fetches the Subreddit data when needed. It then calls
 * updateSubreddit and applySubreddit, which set the title, header logo, over-18 overlay and right
 * drawer, and rebuild the pager. currentSubreddit and subreddit hold the shared selection, while
 * adultLock and adultConfirmed coordinate the overlay buttons with the asynchronous header image
 * callback.
 */
package org.cylerix.dk.redfeed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.github.rjeschke.txtmark.Processor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.dean.jraw.Endpoints;
import net.dean.jraw.NoSuchEnumConstantException;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.MultiReddit;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cylerix.dk.redfeed.adapter.FactoryPagerAdapter;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FrameLayoutController;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.ImageLoadingAdapter;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * toolbar is not declared in this class; it comes from the superclass and is assigned in onCreate
 * before anything here reads it.
 */
public class MainActivity extends BaseActivity {
    /**
     * Path of the selected subreddit such as "/r/pics"; null stands for the front page, which
     * makes applySubreddit load the default header logo through loadHeaderLogo instead of the
     * subreddit's own image.
     */
    private String currentSubreddit;
    private DrawerLayout drawerLayout;

    /**
     * Set only by subreddit-mode instances in onCreate and never cleared here, so it is null
     * before the first such activity exists and afterwards points at the last one created.
     */
    public static MainActivity instance;

    /**
     * Connects the toolbar's navigation button to the drawer layout; its drawer-closed hook also
     * hides the soft keyboard.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Chosen once in onCreate and never changed; it selects the layout, the drawer fragment pair,
     * and the branch taken by applySubreddit, loadSubreddit and onBackPressed.
     */
    private boolean isMultisMode;

    public static MainActivity getInstance(){
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Monitor guarding adultConfirmed together with toolbar visibility, so the overlay buttons and
     * the header image callback in applySubreddit do not interleave their check and update of the
     * toolbar.
     */
    final Object adultLock = new Object();

    // left
    private DrawerFragment drawerFragment;
    /**
     * Only the left and right pair matching isMultisMode is looked up in onCreate; the other pair
     * stays null unless set through a setter, so callers of the getters must know the mode.
     */
    private DrawerFragmentMultis drawerFragmentMultis;

    // right
    private DrawerFragmentRight drawerFragmentRight;
    private DrawerFragmentMultisRight drawerFragmentMultisRight;

    /**
     * Multireddit path from the "toMulti" extra with one leading slash removed; empty when none
     * was given, and assigned only in multireddit mode.
     */
    private String multiPath;

    private String authorName;

    /**
     * Value of the "toDetail" extra; it holds two fields joined by a fixed separator that onCreate
     * splits before opening the detail view.
     */
    private String detailLink;

    private FrameLayoutController rightPanel;
    
    private FrameLayout loadingFrame;

    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Replaced by a new instance on every rebuildPager call rather than updated in place.
     */
    private FactoryPagerAdapter<SUBREDDIT, MainFragment> pagerAdapter;
    /**
     * Reflected handle to MainFragment.newInstance(int, SUBREDDIT, String, boolean); it stays null
     * if the lookup fails and is passed as is to every adapter.
     */
    private Method fragmentFactory;
    /**
     * Sort-order tabs shown by the pager, filled in onCreate from the SUBREDDIT constants whose
     * priority does not exceed the login level.
     */
    ArrayList<SUBREDDIT> subreddits = null;

    /**
     * Loaded data for currentSubreddit; null until fetched, and forced to null for "/r/random" so
     * that loadSubreddit always fetches a fresh random pick.
     */
    public Subreddit subreddit;

    /**
     * Text shared into the app, kept until applyPendingShare opens an add-post form with it;
     * shareType comes from the "fromShareType" extra and defaults to 0.
     */
    String shareText = null;
    int shareType = 0;
    /**
     * Over-18 overlay and its two buttons; the overlay covers the content until the user accepts
     * or declines.
     */
    private LinearLayout adultContentLayout;
    private Button adultOkButton;
    private Button adultCancelButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras decide the mode and any pending navigation; without extras the activity
        // starts in subreddit mode with no target.
        if(this.getIntent() != null  && this.getIntent().getExtras() != null) {
            this.isMultisMode = this.getIntent().getExtras().getBoolean("isMultis", false);
            if (this.isMultisMode) {
                this.multiPath = this.getIntent().getExtras().getString("toMulti", "");
                // Only one leading slash is removed, e.g. "/a/m/b" becomes "a/m/b", and that form
                // later fills the multireddit request.
                if (this.multiPath.startsWith("/"))
                    this.multiPath = this.multiPath.substring(1);
            }

            this.authorName = this.getIntent().getExtras().getString("toAuthor", null);
            this.detailLink = this.getIntent().getExtras().getString("toDetail", null);
        }
        else{
            isMultisMode = false;
        }

        // Only subreddit-mode instances register as the shared instance, so a multireddit screen
        // opened later does not replace it.
        if (!isMultisMode)
            MainActivity.instance = this;

        if(!isMultisMode)
            setContentView(R.layout.activity_main);
        else
            setContentView(R.layout.activity_main_multis);

        // imageloader
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(Defaults.getInstance().imageLoaderConfig);

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);

        if(!isMultisMode) {
            drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_drawer_left);
            drawerFragmentRight = (DrawerFragmentRight) getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_drawer_right);

        }
        else
        {
            drawerFragmentMultis = (DrawerFragmentMultis) getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_drawer_left);
            drawerFragmentMultisRight = (DrawerFragmentMultisRight) getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_drawer_right);
            // The multireddit drawers receive this activity explicitly, while the subreddit
            // drawers get no reference here.
            drawerFragmentMultis.setActivity(this);
            drawerFragmentMultisRight.setMainActivity(this);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        // The toggle is subclassed only to add keyboard hiding on close; super runs first so the
        // toggle still updates its own drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                Defaults.hideKeyboard(MainActivity.this, getWindow());
            }

        };

        drawerLayout.setDrawerListener(this.drawerToggle);

        // syncState aligns the toggle's indicator with whether the drawer is currently open, after
        // the listener is attached.
        this.drawerToggle.syncState();
        pager = (ViewPager) findViewById(R.id.activity_main_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.activity_main_tabs);
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);

        adultContentLayout = (LinearLayout)findViewById(R.id.activity_main_fragment_ll_adult_content);
        adultOkButton = (Button) findViewById(R.id.activity_main_content_but_adult_ok);
        adultCancelButton = (Button) findViewById(R.id.activity_main_content_but_adult_cancel);

        // Accepting stores confirmed_over_18 in the content preferences, so later NSFW subreddits
        // skip the overlay, and sets adultConfirmed under the lock so a header image that finishes
        // loading afterwards leaves the toolbar visible.
        adultOkButton.setOnClickListener(new View.OnClickListener()                    {
            public void onClick(View v) {

                MainActivity.this.adultContentLayout.setVisibility(View.GONE);
                Defaults.getInstance().getContentPrefs().edit().putBoolean("confirmed_over_18", true).apply();
                // notify loading script
                synchronized (MainActivity.this.adultLock) {
                    adultConfirmed = true;
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Declining stores nothing: it hides the overlay, selects the front page through
        // DrawerFragment.SelectSubreddit(null, null) and clears the logo; adultConfirmed is still
        // set so the pending image callback does not hide the toolbar.
        adultCancelButton.setOnClickListener(new View.OnClickListener()                    {
            public void onClick(View v) {
                MainActivity.this.adultContentLayout.setVisibility(View.GONE);
                DrawerFragment.SelectSubreddit(null, null);
                // notify loading script
                synchronized (MainActivity.this.adultLock) {
                    adultConfirmed = true;
                    toolbar.setVisibility(View.VISIBLE);
                    toolbar.setLogo(null);
                }
            }
        });

        if(!isMultisMode) {
            // determine default subreddit
            this.currentSubreddit = PreferenceManager.getDefaultSharedPreferences(this).getString("today_widget_settings_general_home_subreddit", null);
            if (this.currentSubreddit != null && this.currentSubreddit.equals("")) {
                this.currentSubreddit = null;
            }
            if (this.currentSubreddit != null && !this.currentSubreddit.contains("/r/")) {
                this.currentSubreddit = "/r/" + this.currentSubreddit;
            }
            // subreddit passed with the intent
            if (getIntent() != null && getIntent().getExtras() != null) {
                // Whenever the intent carries any extras, the "toSub" value replaces the
                // preference value, so extras without "toSub" leave currentSubreddit null.
                this.currentSubreddit = getIntent().getExtras().getString("toSub", null);
            }

            // The right drawer is bound to one subreddit in applySubreddit, so it is locked closed
            // for the front page (null), "/r/reddit.com" and "/r/all".
            if (this.currentSubreddit != null && !this.currentSubreddit.equals("/r/reddit.com") && !this.currentSubreddit.equals("/r/all")) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }

            // While subreddit is still null, applySubreddit only sets the app name as title, loads
            // the front-page logo and returns before its rebuild and drawer-lock steps; rebuild is
            // false anyway because the adapter is created below.
            applySubreddit(this.currentSubreddit, false);

            // define site-wide subreddit flows
            this.subreddits = new ArrayList<SUBREDDIT>();

            boolean includeRedditOnly = Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT);
            // Login level for the tab filter: 0 when anonymous, 1 with a signed-in reddit account.
            // Each of the six SUBREDDIT constants has priority 0, so every tab is included either
            // way.
            int auth = includeRedditOnly ? 1 : 0;

            for (SUBREDDIT sub : SUBREDDIT.values())
                if (sub.getPriority() <= auth)
                    this.subreddits.add(sub);

            // factory the pager adapter uses to create the pages
            try {
                // Looked up by signature; if newInstance is renamed or its parameters change, the
                // exception is only printed and a null factory reaches the adapter.
                fragmentFactory = MainFragment.class.getMethod("newInstance", int.class, SUBREDDIT.class, String.class, boolean.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            this.pagerAdapter = new FactoryPagerAdapter<SUBREDDIT, MainFragment>(getSupportFragmentManager(), this, this.toolbar, this.tabStrip, this.pager, fragmentFactory, currentSubreddit, isMultisMode);

            // Hiding the loading frame and wiring adapter, pager and tab strip go through
            // Defaults.runOnMainThread; the multireddit branch performs the same four steps
            // directly.
            Defaults.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingFrame.setVisibility(View.GONE);
                    MainActivity.this.pagerAdapter.setItems(MainActivity.this.subreddits);
                    MainActivity.this.pager.setAdapter(MainActivity.this.pagerAdapter);
                    MainActivity.this.tabStrip.setViewPager(MainActivity.this.pager);
                }
            });


            // handle internal uri
            if (getIntent() != null && getIntent().getExtras() != null) {
                // A "toUri" extra is handled as an in-app link; only when it is absent is a
                // "fromShare" text kept for applyPendingShare.
                String internalUri = getIntent().getExtras().getString("toUri", null);
                if (internalUri != null)
                    GenericRedditOps.handleUrl(this, internalUri);
                else {
                    this.shareText = getIntent().getExtras().getString("fromShare", null);

                    if (this.shareText != null)
                        this.shareType = getIntent().getExtras().getInt("fromShareType", 0);

                }
                // Extras are cleared after use so later reads of this intent find no navigation
                // values; authorName and detailLink were already copied into fields.
                getIntent().replaceExtras((Bundle) null);

            }
            SharedPreferences prefs = Defaults.getInstance().getContentPrefs();

            // Shows an announcement post once per stored level: 15 is written before the request,
            // so a failed fetch is not retried and any stored value of 15 or more skips it. The
            // post's selftext is rendered from markdown by txtmark and shown as an HTML dialog;
            // exceptions from starting the request are ignored.
            if (prefs.getInt("lastUpdateInfo", 0) < 15) {
                prefs.edit().putInt("lastUpdateInfo", 15).apply();
                try {
                    Defaults.getInstance().getRedditAnonClient().getSubmissionWithComments("/r/redfeed/comments/3r8de3/updates/", RedditAnonClient.SORTED_BY_COMMENT.BEST, new RedditAnonClient.ResultCallback<Submission>() {
                        @Override
                        public void onResult(Submission result) {
                            Defaults.showHtmlDialog(MainActivity.this, Processor.process(result.getSelftext(), Defaults.markdownConfig));
                        }
                    });
                } catch (Exception e) {
                }
            }

            if (this.detailLink != null) {
                // The link holds two fields joined by a two-character separator; parts[0] and
                // parts[1] become the first two arguments of openDetail, so the value must contain
                // the separator at least once.
                String[] parts = this.detailLink.split("\u00a8\u00a8");
                GenericRedditOps.openDetail(
                        this,
                        parts[0],
                        parts[1],
                        null,
                        null,
                        false);
            }
            else if(this.authorName != null){
                // The author profile opens only when no detail link was passed.
                Intent intent = new Intent(this, UserProfileActivity.class);
                intent.putExtra("authorextra", this.authorName);
                this.startActivity(intent);
            }
        }
        else {
            // define site-wide subreddit flows
            this.subreddits = new ArrayList<SUBREDDIT>();

            // Same login-level tab filtering and factory lookup as in the subreddit branch.
            boolean includeRedditOnly = Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT);
            int auth = includeRedditOnly ? 1 : 0;

            for (SUBREDDIT sub : SUBREDDIT.values())
                if (sub.getPriority() <= auth)
                    this.subreddits.add(sub);

            // factory the pager adapter uses to create the pages
            try {
                fragmentFactory = MainFragment.class.getMethod("newInstance", int.class, SUBREDDIT.class, String.class, boolean.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // The starting path is "" when no multireddit path was given and null otherwise; for
            // "toMulti" of "/a/m/b" it is null, and the multireddit is applied later through
            // selectMulti.
            this.pagerAdapter = new FactoryPagerAdapter<SUBREDDIT, MainFragment>(getSupportFragmentManager(), this, this.toolbar, this.tabStrip, this.pager, fragmentFactory, multiPath.equals("") ? "" : null, isMultisMode);

            loadingFrame.setVisibility(View.GONE);
            MainActivity.this.pagerAdapter.setItems(MainActivity.this.subreddits);
            MainActivity.this.pager.setAdapter(MainActivity.this.pagerAdapter);
            MainActivity.this.tabStrip.setViewPager(MainActivity.this.pager);

        // A non-empty path means a specific multireddit was requested; reading it needs a
        // signed-in reddit account, otherwise a snackbar reports the login requirement.
        if(!multiPath.equals("")) {
            if(Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                Defaults.runInBackground(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            final RedditClient client = Defaults.getInstance().getUserClient();

                            RestResponse response;
                            response = client.execute(client.request().endpoint(Endpoints.MULTI_MULTIPATH_GET, multiPath).build());

                            if (!response.hasErrors()) {
                                // The multireddit is built from the "data" member of the response
                                // JSON and handed to the left drawer only when its data node
                                // exists; the drawer update is posted to the main thread because
                                // it changes views.
                                final MultiReddit multi = new MultiReddit(response.getJson().get("data"));
                                if (multi.getDataNode() != null) {
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawerFragmentMultis.selectMulti(multi);
                                        }
                                    });
                                }
                            } else {
                                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            // Any failure is only logged, leaving the pager on its empty starting
                            // path.
                            Log.e("Exception", e.toString());
                        }
                    }
                });
            }
            else{
                Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
            }
        }

        }
    }

    /**
     * Deletes each entry directly inside the image loader's cache directory and logs each result;
     * File.delete fails on a non-empty subdirectory, which then stays and logs false.
     */
    public void clearImageCache() {
        File[] files = StorageUtils.getCacheDirectory(this).listFiles();
        for (File child : files) {
            boolean deleted = child.delete();
            Log.e("res", String.valueOf(deleted));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    boolean adultConfirmed = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_main_action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                // Settings is opened and the item is still passed to the superclass, so both
                // return paths give the same result.
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Because Toolbar offers no public accessor for its logo view, the logo is found through its
     * content description: if none is set, a placeholder text is assigned, findViewsWithText
     * collects views carrying it and the first match is taken. The placeholder is removed
     * afterwards, while an existing description is set back unchanged. Returns null when nothing
     * matches, e.g. when the toolbar has no logo.
     */
    public static View findLogoView(Toolbar toolbar){
        boolean hadNoDescription = TextUtils.isEmpty(toolbar.getLogoDescription());
        // With no description the search text is "logoContentDescription"; with "Logo" set, the
        // search uses "Logo".
        String cdesc = String.valueOf(hadNoDescription ? "logoContentDescription" : toolbar.getLogoDescription());
        toolbar.setLogoDescription(cdesc);
        ArrayList<View> potentialViews = new ArrayList<>();
        toolbar.findViewsWithText(potentialViews, cdesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View logoView = null;
        if (!potentialViews.isEmpty()) {
            logoView = potentialViews.get(0);
        }
        // restore the missing description after the lookup
        if (hadNoDescription) {
            toolbar.setLogoDescription(null);
        }
        return logoView;
    }

    /**
     * Loads the front page's header image as the toolbar logo. Signed-in users fetch the
     * "/r/reddit.com" about data with the user client on a background thread; anonymous users go
     * through RedditAnonClient. On success the image is scaled to the toolbar, and tapping the
     * logo shows the image with the header title when one exists; failed image loads and missing
     * header images clear the logo.
     */
    public void loadHeaderLogo()
    {
        // load subreddit data from reddit (async)
        if(Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)){

            // Single-element array so the background runnable can store the fetched result while
            // the inner classes still capture a final variable.
            final Subreddit[] headerSubreddit = {null};

            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {

                    try {
                        final RedditClient client = Defaults.getInstance().getUserClient();
                        String defaultSub = "/r/reddit.com";

                        RestResponse response;
                        // substring(3) drops the "/r/" prefix, so "/r/reddit.com" becomes
                        // "reddit.com" for the about endpoint.
                        response = client.execute(client.request().endpoint(Endpoints.SUBREDDIT_ABOUT, defaultSub.substring(3)).build());

                        if (!response.hasErrors()) {
                            headerSubreddit[0] = new Subreddit(response.getJson().get("data"));
                        } else {
                            Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }

                    // Continues only with a non-empty header image URL; any other outcome,
                    // including a failed or throwing request, reaches the else branch that clears
                    // the logo on the main thread.
                    if(headerSubreddit[0] != null && headerSubreddit[0].getHeaderImage() != null && !headerSubreddit[0].getHeaderImage().equals("")) {

                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {

                                ImageLoader.getInstance().loadImage(headerSubreddit[0].getHeaderImage(), new ImageLoadingAdapter() {
                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                toolbar.setLogo(null);
                                            }

                                            /*  The image has been loaded so resize it to fit keep it inside the toolbar height*/
                                            @Override
                                            public void onLoadingComplete(final String imageUri, final View view, Bitmap loadedImage) {
                                                if (loadedImage != null) {
                                                    // get actionbar height
                                                    int[] actionBarSizeAttr = new int[]{android.support.design.R.attr.actionBarSize};

                                                    TypedValue value = new TypedValue();

                                                    // create resource type array
                                                    TypedArray indexedActionBarSize = obtainStyledAttributes(value.data, actionBarSizeAttr);
                                                    int actionBarSize = indexedActionBarSize.getDimensionPixelSize(0, -1);

                                                    // The TypedArray goes back to the shared pool here,
                                                    // so it must not be read after this call.
                                                    indexedActionBarSize.recycle();

                                                    // The scale call gets 50 dp converted to pixels and
                                                    // the action bar height as its two size arguments.
                                                    Bitmap scaled = Defaults.scaleBitmap(loadedImage, (int) Defaults.getInstance().dpToPx(50), actionBarSize);
                                                    toolbar.setLogo(new BitmapDrawable(getResources(), scaled));

                                                    final View logoView = MainActivity.findLogoView(toolbar);
                                                    if(logoView != null) {
                                                        logoView.setClickable(true);
                                                        // The logo becomes clickable in any case but gets a
                                                        // handler only when the data node has
                                                        // "header_title"; the dialog text puts an img tag
                                                        // for the loaded URL above the title and runs it
                                                        // through the markdown processor.
                                                        if(headerSubreddit[0].getDataNode().has("header_title")) {
                                                            logoView.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Defaults.showHtmlDialog(MainActivity.this, Processor.process("<img src=\""+imageUri+"\"></img><br/></br>" + headerSubreddit[0].getHeaderTitle(), Defaults.markdownConfig));
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                                else {
                                                    toolbar.setLogo(null);
                                                }
                                            }

                                        }
                                );
                            }
                        });

                    }
                    else{

                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                toolbar.setLogo(null);
                            }
                        });
                    }
                }
            });

        }
        else{
            // Anonymous path: RedditAnonClient fetches the same subreddit and calls back with the
            // result, and the image handling below mirrors the signed-in branch.
            Defaults.getInstance().getRedditAnonClient().getSubreddit("/r/reddit.com", new RedditAnonClient.ResultCallback<Subreddit>() {

                @Override
                public void onResult(final Subreddit result) {
                    if(result.getHeaderImage() != null) {
                        // autoloading the header image
                        ImageLoader.getInstance().loadImage(result.getHeaderImage(), new ImageLoadingAdapter() {
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        toolbar.setLogo(null);
                                    }

                                    /*  The image has been loaded so resize it to fit keep it inside the toolbar height*/
                                    @Override
                                    public void onLoadingComplete(final String imageUri, final View view, Bitmap loadedImage) {
                                        if (loadedImage != null) {
                                            // get actionbar height
                                            int[] actionBarSizeAttr = new int[]{android.support.design.R.attr.actionBarSize};

                                            TypedValue value = new TypedValue();

                                            // create resource type array
                                            TypedArray indexedActionBarSize = obtainStyledAttributes(value.data, actionBarSizeAttr);
                                            int actionBarSize = indexedActionBarSize.getDimensionPixelSize(0, -1);

                                            indexedActionBarSize.recycle();

                                            Bitmap scaled = Defaults.scaleBitmap(loadedImage, (int) Defaults.getInstance().dpToPx(50), actionBarSize);
                                            toolbar.setLogo(new BitmapDrawable(getResources(), scaled));

                                            final View logoView = MainActivity.findLogoView(toolbar);
                                            if(logoView != null) {
                                                logoView.setClickable(true);
                                                if(result.getDataNode().has("header_title")) {
                                                    logoView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Defaults.showHtmlDialog(MainActivity.this, Processor.process("<img src=\""+imageUri+"\"></img><br/></br>" + result.getHeaderTitle(), Defaults.markdownConfig));
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        else {
                                            toolbar.setLogo(null);
                                        }
                                    }

                                }
                        );
                    }else{
                        toolbar.setLogo(null);
                    }

                }
            });
        }
    }

    /**
     * Entry point once a subreddit has been chosen or fetched; unlike the call from onCreate it
     * always rebuilds the pager.
     */
    public void updateSubreddit(String newSubreddit)
    {
        applySubreddit(newSubreddit, true);
    }

    /**
     * Applies the selection to the toolbar, overlay, right drawer and pager. In subreddit mode
     * with no Subreddit data it shows the app name and front-page logo and returns, skipping the
     * pager rebuild and the drawer lock update. Otherwise it decides the over-18 overlay, sets
     * title and header logo, and binds the right drawer in the background; then, in both modes, it
     * rebuilds the pager when rebuild is true and locks or unlocks the right drawer by path.
     */
    public void applySubreddit(String newSubreddit, boolean rebuild)
    {
        if(!isMultisMode){
        if(this.subreddit == null) {
            toolbar.setLogo(null);
            toolbar.setTitle(getResources().getString(R.string.app_name));
            try {
                Telemetry.logMessage("MainActivity subreddit data");
                loadHeaderLogo();
            } catch (Exception e) {
                Telemetry.logException(e, new Object[]{"MainActivity"});
                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        // adult overlay
        boolean eighteenPlus = false;

        SharedPreferences prefs = Defaults.getInstance().getContentPrefs();
        boolean alreadyConfirmed = prefs.getBoolean("confirmed_over_18", false);
        // shall we hide the content
        if(this.subreddit.getDataNode().get("over18") != null && !this.subreddit.getDataNode().get("over18").asText().equals("null") && this.subreddit.isNsfw() && !alreadyConfirmed) {

            this.adultContentLayout.setVisibility(View.VISIBLE);
            this.adultConfirmed = false;
            eighteenPlus = true;
        }
        else{
            this.adultContentLayout.setVisibility(View.GONE);
        }

        // update toolbar title
        if(this.subreddit.getDataNode().get("title") == null || this.subreddit.getTitle() == null) {

            // Without a usable title the path is shown, e.g. "/r/pics", and a null or empty path
            // shows "reddit"; an available title is HTML-unescaped, so "&amp;" appears as "&".
            if(newSubreddit != null && newSubreddit.compareTo("") != 0)
                this.toolbar.setTitle(newSubreddit);
            else{
               this.toolbar.setTitle("reddit");
            }
        } else{
            this.toolbar.setTitle(StringEscapeUtils.unescapeHtml4(this.subreddit.getTitle()));
        }

        // autoloading the header image
        if(this.currentSubreddit == null) {
            try {
                Telemetry.logMessage("MainActivity subreddit data");
                loadHeaderLogo();
            } catch (Exception e) {
                Telemetry.logException(e, new Object[]{"MainActivity"});
                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            }
        }
        else
        {

            // A header URL of null, "" or the literal text "null" all mean no image.
            if(this.subreddit.getHeaderImage() == null || this.subreddit.getHeaderImage().compareTo("") == 0 || this.subreddit.getHeaderImage().compareTo("null") == 0){
                this.toolbar.setLogo(null);
            }
            else {
                // Copied into a final local so the loader callback sees the overlay decision made
                // on this call.
                final boolean blockContent = eighteenPlus;
                ImageLoader.getInstance().loadImage(this.subreddit.getHeaderImage(), new ImageLoadingAdapter() {
                            @Override
                            public void onLoadingFailed(final String imageUri, final View view, FailReason failReason) {
                                MainActivity.this.toolbar.setLogo(null);
                            }

                            @Override
                            public void onLoadingComplete(final String imageUri, final View view, Bitmap loadedImage) {



                                // get actionbar height
                                int[] actionBarSizeAttr = new int[]{android.support.design.R.attr.actionBarSize};

                                TypedValue value = new TypedValue();

                                // create resource type array
                                TypedArray indexedActionBarSize = obtainStyledAttributes(value.data, actionBarSizeAttr);
                                int actionBarSize = indexedActionBarSize.getDimensionPixelSize(0, -1);

                                indexedActionBarSize.recycle();

                                // Scaled with 60 dp here, against 50 dp for the front-page logo.
                                Bitmap scaled = Defaults.scaleBitmap(loadedImage, (int) Defaults.getInstance().dpToPx(60), actionBarSize);

                                // The image may arrive before or after a button press: if this
                                // call showed the overlay and no button has set adultConfirmed
                                // yet, the toolbar is hidden; since the buttons set the flag and
                                // show the toolbar under the same lock, either order ends with a
                                // visible toolbar once a button is pressed.
                                synchronized (MainActivity.this.adultLock) {
                                    if(blockContent && !adultConfirmed)
                                        MainActivity.this.toolbar.setVisibility(View.GONE);
                                }

                                MainActivity.this.toolbar.setLogo(new BitmapDrawable(getResources(), scaled));

                                final View logoView = MainActivity.findLogoView(MainActivity.this.toolbar);
                                if(logoView != null) {
                                    logoView.setClickable(true);
                                    // subreddit here is the activity field, read when the image
                                    // completes and again when the logo is clicked, so it reflects
                                    // the selection at those moments.
                                    if(subreddit.getDataNode().has("header_title")) {
                                        logoView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Defaults.showHtmlDialog(MainActivity.this, Processor.process("<img src=\""+imageUri+"\"></img><br/></br>" + subreddit.getHeaderTitle(), Defaults.markdownConfig));
                                            }
                                        });
                                    }
                                }
                            }
                        }
                );
            }
        }

                // hand the subreddit to the right drawer (async)
                Defaults.runInBackground(new Runnable() {
                    // The right drawer is bound off the main thread with the field's value at run
                    // time; this branch runs only in subreddit mode, where getDrawerFragmentRight
                    // is assigned.
                    @Override
                    public void run() {
                        MainActivity.this.getDrawerFragmentRight().bindSubreddit(subreddit);
                    }
                });
        }
        if(rebuild)
            rebuildPager(newSubreddit);

        // Same lock rule as in onCreate, reapplied for the new path in both modes.
        if (newSubreddit != null && !newSubreddit.equals("/r/reddit.com") && !newSubreddit.equals("/r/all")) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }

    }

    /**
     * Builds a fresh adapter for subredditPath. Fragments already held by the fragment manager get
     * the path directly, so pages that are not recreated also switch. An IllegalStateException is
     * ignored and leaves the pager as it was.
     */
    private void rebuildPager(String subredditPath){

        try {
            // The new adapter gets subredditPath as its starting path.
            this.pagerAdapter = new FactoryPagerAdapter<SUBREDDIT, MainFragment>(getSupportFragmentManager(), this, this.toolbar, this.tabStrip, this.pager, fragmentFactory, subredditPath, isMultisMode);
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof MainFragment) {
                    ((MainFragment) frag).setSubreddit(subredditPath);
                }
            }

            // Items are set before setAdapter because ViewPager asks the adapter for its count
            // while attaching it.
            pagerAdapter.setItems(this.subreddits);
            this.pager.setAdapter(this.pagerAdapter);
            this.pagerAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Sort orders offered as pager tabs. value is a numeric id for getByValue, endpoint is
     * returned by getData, priority is the minimum login level (0 anonymous, 1 signed in) compared
     * in onCreate, and titleRes names the tab label resource.
     */
    public enum SUBREDDIT {
        HOT(0, Endpoints.HOT, 0, R.string.enum_subreddit_hot),
        NEW(1, Endpoints.NEW, 0, R.string.enum_subreddit_new),
        RISING(2, Endpoints.RISING, 0, R.string.enum_subreddit_rising),
        CONTROVERSIAL(3, Endpoints.CONTROVERSIAL, 0, R.string.enum_subreddit_controversial),
        TOP(4, Endpoints.TOP, 0, R.string.enum_subreddit_top),
        GILDED(5, Endpoints.GILDED, 0, R.string.enum_subreddit_gilded);

        private final int value;
        private final Endpoints endpoint;
        private final int priority;
        /**
         * Not final: localize fills it for every constant, and being on enum singletons it is
         * shared process-wide; before localize runs, getTitle and toString return an empty string.
         */
        private String title;
        private final int titleRes;

        SUBREDDIT(int value, Endpoints endpoint, int priority, int titleRes) {
            this.value = value;
            this.endpoint = endpoint;
            this.priority = priority;
            this.titleRes = titleRes;
        }

        public int getValue() {
            return value;
        }

        public Endpoints getData() {
            return endpoint;
        }

        public int getPriority() {
            return this.priority;
        }

        public String getTitle() {
            return this.title == null ? "" : this.title;
        }

        @Override
        public String toString() {
            return this.title == null ? "" : this.title;
        }

        /**
         * Tab titles stay empty until this has run once; a later call overwrites the titles of
         * every constant.
         */
        public static void localize(Context context) {
            for (SUBREDDIT s : SUBREDDIT.values()) {
                s.title = context.getResources().getString(s.titleRes);
            }
        }

        /**
         * Linear search by value, e.g. 4 gives TOP; an unmatched value such as 6 throws
         * NoSuchEnumConstantException instead of returning null.
         */
        public static SUBREDDIT getByValue(int value) {
            for (SUBREDDIT s : SUBREDDIT.values()) {
                if (s.getValue() == value)
                    return s;
            }
            throw new NoSuchEnumConstantException(SUBREDDIT.class, "");
        }
    }

    /**
     * Reruns loadSubreddit with the current path and data; for "/r/random" the data is dropped
     * there, so a new random subreddit is fetched.
     */
    public void reloadSubreddit()
    {
        loadSubreddit(this.currentSubreddit, this.subreddit);
    }

    /**
     * Switches the screen to subredditPath: it makes every MainFragment view visible, closes the
     * drawers and hides the keyboard. In subreddit mode missing data is fetched (user client on a
     * background thread when signed in, RedditAnonClient otherwise) and updateSubreddit runs with
     * the result, while supplied data is applied at once. In multireddit mode only the pager is
     * rebuilt.
     */
    public void loadSubreddit(final String subredditPath, final Subreddit subreddit)
    {
        // show the content of every main page again
        for(Fragment frag : getSupportFragmentManager().getFragments()){
            if(frag instanceof MainFragment ) {
                // A fragment without a view returns null from getView; the exception is swallowed
                // so the remaining fragments are still handled.
                try {
                    ((MainFragment) frag).getView().setVisibility(View.VISIBLE);
                }catch(Exception e){}
            }
        }

        // close drawer
        this.drawerLayout.closeDrawers();
        // hide keyboard
        Defaults.hideKeyboard(this, getWindow());

        // The path is stored before any fetch so that callbacks and reloadSubreddit see it;
        // "/r/random" always drops the given data so the server picks a new subreddit.
        this.currentSubreddit = subredditPath;

        // apply subreddit
        if(this.currentSubreddit != null && this.currentSubreddit.equals("/r/random"))
            this.subreddit=null;
        else
            this.subreddit= subreddit;

        // Without braces the first else pairs with the null check and the second with the mode
        // check: subreddit mode fetches or applies, multireddit mode only rebuilds the pager.
        if(!isMultisMode)
        if(this.subreddit == null) {
            try {
                Telemetry.logMessage("MainActivity subreddit data" + this.currentSubreddit);

                if (Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {

                    Defaults.runInBackground(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                final RedditClient client = Defaults.getInstance().getUserClient();
                                String sub = subredditPath;
                                // A trailing slash is cut before substring(3) removes "/r/", e.g.
                                // "/r/pics/" becomes "pics".
                                if (sub.endsWith("/"))
                                    sub = sub.substring(0, subredditPath.length() - 1);

                                RestResponse response;
                                response = client.execute(client.request().endpoint(Endpoints.SUBREDDIT_ABOUT, sub.substring(3)).build());

                                if (!response.hasErrors()) {
                                    // The fetched data is written to the field on the background
                                    // thread before the main-thread update is posted.
                                    MainActivity.this.subreddit = new Subreddit(response.getJson().get("data"));
                                } else {
                                    Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                Log.e("Exception", e.toString());
                            }


                            // Posted even when the request failed or threw; with the field still
                            // null, applySubreddit then falls back to the app name and front-page
                            // logo.
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    String finalSubreddit = subredditPath;
                                    // For "/r/random" the fetched subreddit's relative location
                                    // replaces the path, so title and pager use the real subreddit
                                    // instead of "/r/random".
                                    if (MainActivity.this.subreddit != null && subredditPath.equals("/r/random"))
                                        finalSubreddit = MainActivity.this.subreddit.getRelativeLocation();
                                    MainActivity.this.updateSubreddit(finalSubreddit);
                                    invalidateOptionsMenu();

                                }
                            });
                        }
                    });
                } else {
                    // The anonymous client receives the path with its "/r/" prefix; the callback
                    // stores the result and maps "/r/random" the same way.
                    Defaults.getInstance().getRedditAnonClient().getSubreddit(this.currentSubreddit, new RedditAnonClient.ResultCallback<Subreddit>() {

                        @Override
                        public void onResult(final Subreddit result) {
                            MainActivity.this.subreddit = result;
                            String finalSubreddit = subredditPath;
                            if (MainActivity.this.subreddit != null && subredditPath != null && subredditPath.equals("/r/random"))
                                finalSubreddit = MainActivity.this.subreddit.getRelativeLocation();

                            MainActivity.this.updateSubreddit(finalSubreddit);
                            invalidateOptionsMenu();


                        }
                    });
                }
            } catch (Exception e) {
                Telemetry.logException(e, new Object[]{"MainActivity"});
                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
            }
        }
        else
            {
                // Data supplied by the caller is applied directly, after invalidating the options
                // menu.
                invalidateOptionsMenu();
                updateSubreddit(subredditPath);
            }
        else{
            // re-build pagerstrip
                rebuildPager(subredditPath);
        }
    }

    /**
     * For a signed-in user, adds an AddMessageFragment addressed to the subreddit's relative
     * location unless a visible AddPostFragment is present. It goes on the back stack under
     * "addmessage", and commitAllowingStateLoss lets the commit run even after state was saved, at
     * the cost of it being lost on restore. Anonymous users get a snackbar instead.
     */
    public void openMessageComposer(Subreddit sub) {
        if (Defaults.getInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            // only open the composer while no post form is showing
            boolean exists = false;
            for(Fragment fragment : getSupportFragmentManager().getFragments()){
                if (fragment instanceof AddPostFragment && fragment.isVisible()) {
                    exists = true;
                    break;
                }
            }

            if(!exists) {
                String username = Defaults.getInstance().getUserClient().getAuthenticatedUser();

                String receiver = sub.getRelativeLocation();
                AddMessageFragment addMessageFragment = AddMessageFragment.newInstance(username, receiver);

                getSupportFragmentManager().beginTransaction().add(R.id.activity_main_fragment_container, addMessageFragment, "addmessage").addToBackStack("addmessage").commitAllowingStateLoss();
            }
        }
        else{
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
        }
    }

    // external api
    public void closeDrawers(){
        this.drawerLayout.closeDrawers();
    }

    public DrawerFragment getDrawerFragment() {
        return drawerFragment;
    }

    public void setDrawerFragment(DrawerFragment drawerFragment) {
        this.drawerFragment = drawerFragment;
    }

    public DrawerFragmentRight getDrawerFragmentRight() {
        return drawerFragmentRight;
    }

    public void setDrawerFragmentRight(DrawerFragmentRight drawerFragmentRight) {
        this.drawerFragmentRight = drawerFragmentRight;
    }

    public DrawerFragmentMultis getDrawerFragmentMultis() {
        return drawerFragmentMultis;
    }
    public DrawerFragmentMultisRight getDrawerFragmentMultisRight() {
        return drawerFragmentMultisRight;
    }


    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Creates a WebViewFragment for the URL and provider, lets it show itself in chatPlaceHolder
     * and puts it in the right container in place of its current content; the returned controller
     * lets the caller drive the panel.
     */
    public FrameLayoutController showWebPanel(int containerId, MediaProvider provider, String url, String title, boolean overrideBackExit, FrameLayout chatPlaceHolder) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        FrameLayoutController webViewFragment = WebViewFragment.newInstance(provider, url, title, overrideBackExit);
        webViewFragment.showIn(chatPlaceHolder);

        transaction.replace(R.id.activity_main_fragment_right_container, (Fragment) webViewFragment);
        transaction.commitAllowingStateLoss();

        return webViewFragment;
    }

    /**
     * Opens the add-post form with the pending share on the MainFragment whose position matches
     * the pager's current page, then clears shareText so the share is applied at most once, even
     * if no fragment matched.
     */
    public void applyPendingShare(MainFragment changingFragment) {
        if(this.shareText != null) {

            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if(frag instanceof MainFragment && ((MainFragment)frag).getPosition() == this.pager.getCurrentItem())
                    ((MainFragment)frag).openAddPostFragment(this.shareText, this.shareType);
            }

            this.shareText = null;
        }
    }


    public ViewPager getPager(){
        return this.pager;
    }

    public Subreddit getSubreddit() {
        return subreddit;
    }

    /**
     * Back closes an open left drawer first, then an open right drawer. In subreddit mode it then
     * removes an open post or message form, and only when none is open asks before exiting, unless
     * the exit confirmation setting is off. In multireddit mode the default back handling applies.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {

            if(!isMultisMode){
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Only the first form found is removed per press; the return keeps the exit dialog
                // out of the same press.
                if (fragment instanceof AddPostFragment || fragment instanceof AddMessageFragment) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    getSupportFragmentManager().popBackStack();
                    return;
                }
            }

            // Confirmation is on by default when the setting was never written.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("today_widget_settings_general_exit_confirmation", true)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                alertDialog.setTitle(R.string.exit);

                alertDialog
                        .setMessage(R.string.are_you_sure_you_want_to_exit);

                alertDialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Confirming finishes this activity, on API 16 and above also the
                                // other activities of the task affinity, and then ends the
                                // process.
                                MainActivity.this.finish();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    MainActivity.this.finishAffinity();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        });
                alertDialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                this.finish();
            }
            }else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 is handled: a returned "tosubreddit" path is selected through the
        // drawer, with null as the second argument.
        if (requestCode == 0) {
            if (data != null && data.getStringExtra("tosubreddit") != null) {
                DrawerFragment.SelectSubreddit(data.getStringExtra("tosubreddit"), null);
            }
        }
    }
}
