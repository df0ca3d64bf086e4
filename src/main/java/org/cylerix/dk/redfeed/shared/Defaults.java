/*
 * Holds the app's shared state in one instance created by getInstance(Context), which also records
 * the latest context; every preference, resource and asset lookup here goes through it. The login
 * is stored as JSON in one preference file, and isLoggedIn signs the shared user client in again
 * when needed, using a named worker with a time limit so sign-ins are not repeated. History and
 * tags are ordered maps, loaded lazily from another preference file and written back whole after
 * each change. Static helpers post work to the main looper or to new threads and build snackbars,
 * dialogs and colour look-ups.
 */
package org.cylerix.dk.redfeed.shared;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.rjeschke.txtmark.Configuration;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.dean.jraw.ApiException;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Subreddit;
import net.nightwhistler.htmlspanner.HtmlSpanner;

import org.cylerix.dk.helpers.AppUtils;
import org.cylerix.dk.redfeed.BaseActivity;
import org.cylerix.dk.redfeed.BuildConfig;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.adapter.FilterableArrayAdapter;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.widget.TodayWidget;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * The app-wide singleton: the current context, the site clients and the login, the stored history
 * and tags, and static helpers for threads, dialogs, snackbars and theme look-ups.
 */
public class Defaults {

    public enum ACCOUNTTYPE { REDDIT }

    /**
     * Worker key for runWithTimeout and isThreadAlive, public for callers outside this class.
     */
    public static final String THREAD_ADD_MESSAGE_SUBMIT = "AddMessageFragmentSubmit";
    /** After this time a named worker no longer counts as running, even if it has not ended. */
    private static final long THREAD_TIMEOUT_MILLIS = 30000;
    /**
     * Key of the sign-in worker. isLoggedIn checks it, so repeated calls on the main thread start
     * no second sign-in while one still counts as running.
     */
    private static final String THREAD_LOGIN = "DefaultsLogin";
    private static final String PAID_APP_ID = "org.cylerix.dk.redfeed";
    /**
     * A single user agent, built from the build configuration, serves both the signed-in and the
     * anonymous client.
     */
    private static final UserAgent USER_AGENT = UserAgent.of("android", BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, "example_user");
    /**
     * The TypeToken keeps the generic type, so Gson builds a LinkedHashMap with CommonData values,
     * and entries keep their insertion order through save and load.
     */
    private static final Type DATA_MAP = new TypeToken<LinkedHashMap<String, CommonData>>() {}.getType();
    private static final int[] ACCENT_COLORS = {0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFE91E63, 0xFF9C27B0, 0xFF00BCD4, 0xFF795548};

    public static final Configuration markdownConfig = Configuration.builder().forceExtentedProfile().build();
    public static final HtmlSpanner htmlSpanner = new HtmlSpanner();

    private static Defaults instance;
    /**
     * Both maps are keyed by worker name and guarded by the threads lock. A new run under the same
     * key replaces the earlier entry, so isThreadAlive then sees only the newest worker.
     */
    private static final HashMap<String, Thread> threads = new HashMap<>();
    private static final HashMap<String, Long> threadStarts = new HashMap<>();

    public final ImageLoaderConfiguration imageLoaderConfig;
    /**
     * A per-request override of the default options set in the constructor, for images kept in
     * neither cache.
     */
    public final DisplayImageOptions uncachedImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build();
    /** Style block put before the body of the sidebar HTML. */
    public final String cssHeader = "<style>body{font-family:sans-serif;word-wrap:break-word}img{max-width:100%}</style>";
    /** Data of a comment, for a reply shown before the thread is loaded again. */
    public final String emptyCommentJson = "{\"id\":\"\",\"name\":\"\",\"author\":\"\",\"body\":\"\",\"replies\":\"\",\"distinguished\":null,\"approved_by\":null,\"created_utc\":0,\"likes\":null,\"score\":0,\"gilded\":0}";

    /**
     * Replaced by every getInstance(Context) call; preferences, resources and assets are all
     * reached through it.
     */
    private Context context;
    private final Gson gson = new Gson();
    /**
     * The single signed-in client; sign-ins made by isLoggedIn lock on it.
     */
    private final RedditClient userClient = new RedditClient(USER_AGENT);
    private final RedditAnonClient redditAnonClient;
    /**
     * Null until initData, getHistory or getTags first loads them.
     */
    private LinkedHashMap<String, CommonData> history;
    private LinkedHashMap<String, CommonData> tags;

    private Defaults(Context context) {
        this.context = context;
        // The enum titles stay "" until localized; nothing else does it.
        MainActivity.SUBREDDIT.localize(context);
        UserProfileActivity.USERPROFILE.localize(context);
        RedditAnonClient.FROM_TIME.localize(context);
        RedditAnonClient.SORTED_BY.localize(context);
        RedditAnonClient.GILDINGS.localize(context);
        RedditAnonClient.SORTED_BY_COMMENT.localize(context);
        RedditAnonClient.SORTED_BY_PROFILE.localize(context);
        // By default, images are cached both in memory and on disk.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build();
        // Receives the application context, which outlives the activity that may have created the
        // singleton.
        redditAnonClient = new RedditAnonClient(context.getApplicationContext(), USER_AGENT);
    }

    //region instance

    /**
     * Creates the singleton on the first call; every call makes the given context (the latest
     * activity) the current one.
     */
    public static synchronized Defaults getInstance(Context context) {
        // The method is synchronized, so two first calls on different threads still build only one
        // instance.
        if (instance == null) {
            instance = new Defaults(context);
        }
        // From here on, getContentPrefs, getLoginPrefs, dpToPx and readAsset use this caller's
        // context.
        instance.context = context;
        return instance;
    }

    /**
     * Never creates the instance, so it may return null.
     */
    public static Defaults getInstance() {
        return instance;
    }

    /** Null until getInstance(Context) has run. */
    public static Defaults getExistingInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public static boolean isPro() {
        // Every flavor other than "free" counts as paid.
        return !BuildConfig.FLAVOR.equals("free");
    }

    /** Loads the stored history and tags. */
    public void initData() {
        // Replaces the in-memory maps with what is stored, so any change not yet saved is dropped.
        history = loadMap("history");
        tags = loadMap("tags");
    }

    private LinkedHashMap<String, CommonData> loadMap(String key) {
        String json = getContentPrefs().getString(key, null);
        LinkedHashMap<String, CommonData> map = json == null ? null : gson.<LinkedHashMap<String, CommonData>>fromJson(json, DATA_MAP);
        // A missing key, or JSON that Gson reads as null, yields a new empty map, so the getters
        // never return null.
        return map == null ? new LinkedHashMap<String, CommonData>() : map;
    }

    private void saveMap(String key, LinkedHashMap<String, CommonData> map) {
        // The whole map is serialised on every save; apply writes it to disk in the background.
        getContentPrefs().edit().putString(key, gson.toJson(map, DATA_MAP)).apply();
    }

    public SharedPreferences getContentPrefs() {
        // Looked up through the current context on each call; the app's preference files are the
        // same whichever activity is current.
        return context.getSharedPreferences("org.cylerix.contentdata", Context.MODE_MULTI_PROCESS);
    }
    //endregion

    //region threads

    /** Posts to the main looper, also when called on the main thread. */
    public static void runOnMainThread(Runnable runnable) {
        // Posting, even from the main thread, makes the runnable run after the current message
        // rather than inside it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        // The thread is unnamed and untracked, so isThreadAlive cannot see it.
        new Thread(runnable).start();
    }

    /** Runs on a worker named key; isThreadAlive(key) tells whether it still runs. */
    public static void runWithTimeout(String key, Runnable runnable) {
        Thread thread = new Thread(runnable, key);
        // The worker is registered before it starts, so isThreadAlive sees it as soon as it is
        // alive.
        synchronized (threads) {
            threads.put(key, thread);
            threadStarts.put(key, System.currentTimeMillis());
        }
        thread.start();
    }

    public static boolean isThreadAlive(String key) {
        synchronized (threads) {
            Thread thread = threads.get(key);
            // Both maps are filled together, so threadStarts holds the key whenever threads does.
            // For example, a worker started 31000 ms ago that is still running counts as not
            // alive, because 31000 is not below 30000.
            return thread != null && thread.isAlive() && System.currentTimeMillis() - threadStarts.get(key) < THREAD_TIMEOUT_MILLIS;
        }
    }
    //endregion

    //region user

    private SharedPreferences getLoginPrefs() {
        // Holds the login as Credentials JSON under "logindatareddit".
        return context.getSharedPreferences("logindata", Context.MODE_PRIVATE);
    }

    /**
     * True while a stored login (cleared by logout) has a signed-in client. A stored login whose
     * client is not signed in yet signs in again: at once off the main thread, else in the
     * background, answering false meanwhile.
     */
    public boolean isLoggedIn(ACCOUNTTYPE accountType) {
        final Credentials credentials = getCredentials();
        // Sign-in is tried only when a login is stored and the client has no user yet.
        if (credentials != null && userClient.getAuthenticatedUser() == null) {
            Runnable signIn = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The lock and the second check let a calling thread and the login worker
                        // race without signing in twice.
                        synchronized (userClient) {
                            if (userClient.getAuthenticatedUser() == null) userClient.login(credentials);
                        }
                    } catch (Exception e) {
                        // Failures are only logged; the result stays false and the next call tries
                        // again.
                        Telemetry.logException(e, "Defaults");
                    }
                }
            };
            // Off the main thread, the caller waits for the sign-in, so the answer below already
            // reflects it.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                signIn.run();
            } else if (!isThreadAlive(THREAD_LOGIN)) {
                runWithTimeout(THREAD_LOGIN, signIn);
            }
        }
        // Read right after the attempt; on the main thread this stays false until the worker has
        // signed in.
        return credentials != null && userClient.getAuthenticatedUser() != null;
    }

    /** The stored login, or null. */
    public Credentials getCredentials() {
        String login = getLoginPrefs().getString("logindatareddit", null);
        // Parsed with Gson from the JSON that showLoginDialog stored.
        return login == null ? null : gson.fromJson(login, Credentials.class);
    }

    public RedditClient getUserClient() {
        return userClient;
    }

    public RedditAnonClient getRedditAnonClient() {
        return redditAnonClient;
    }

    /**
     * Asks for user name and password and signs in; the login is stored and MainActivity started
     * again, as logout does. A refusal shows the site's reason.
     */
    public void showLoginDialog(final FragmentActivity activity) {
        final EditText userField = new EditText(activity);
        userField.setHint(R.string.user_name);
        userField.setSingleLine();
        final EditText passwordField = new EditText(activity);
        passwordField.setHint(R.string.password);
        // The password variation hides the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userField);
        layout.addView(passwordField);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_main_login)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field text is read on the main thread when OK is pressed; only the
                        // network sign-in runs in the background.
                        final Credentials credentials = new Credentials(userField.getText().toString(), passwordField.getText().toString());
                        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    userClient.login(credentials);
                                    // Stored only after login returns, so a refused or failed
                                    // login leaves any stored login unchanged.
                                    getLoginPrefs().edit().putString("logindatareddit", gson.toJson(credentials)).apply();
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(activity, MainActivity.class);
                                            // With CLEAR_TOP, the task returns to MainActivity and
                                            // closes the activities above it.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            activity.startActivity(intent);
                                        }
                                    });
                                } catch (ApiException e) {
                                    // ApiException carries the site's reason for refusing; any
                                    // other unchecked error is shown as a network error.
                                    makeSnackbar(e.getReason(), Snackbar.LENGTH_LONG).show();
                                } catch (RuntimeException e) {
                                    makeSnackbar(R.string.network_error, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onApiError(ApiException error) {
        // Shows the API's reason briefly on the current activity.
        makeSnackbar(error.getReason(), Snackbar.LENGTH_SHORT).show();
    }

    /** Filters are set in the paid version only (FilterActivity), so this build has none and every post passes. */
    public boolean passesFilters(ACCOUNTTYPE accountType, PublicContribution contribution) {
        return true;
    }
    //endregion

    //region history and tags

    public LinkedHashMap<String, CommonData> getHistory() {
        if (history == null) {
            // Loaded lazily, so history works even if initData was never called.
            history = loadMap("history");
        }
        return history;
    }

    /** Adds or moves the entry to the end, unless history is off ("historyOnOff"). */
    public void addToHistory(CommonData data) {
        // History is on unless "historyOnOff" is stored as false.
        if (getContentPrefs().getBoolean("historyOnOff", true)) {
            // Removing first moves a known entry to the end, because re-putting an existing key
            // keeps its old place: history a, b, c plus b gives a, c, b.
            getHistory().remove(data.id);
            history.put(data.id, data);
            saveHistory();
        }
    }

    public boolean isInHistory(String fullName) {
        // Keys are the entries' ids, which here are full names.
        return getHistory().containsKey(fullName);
    }

    public void removeFromHistory(String id) {
        // Every removal and clear is written to storage at once.
        getHistory().remove(id);
        saveHistory();
    }

    public void clearHistory() {
        getHistory().clear();
        saveHistory();
    }

    public void saveHistory() {
        saveMap("history", getHistory());
    }

    public LinkedHashMap<String, CommonData> getTags() {
        if (tags == null) {
            tags = loadMap("tags");
        }
        return tags;
    }

    /** The tag screen's list after its deletions; tags edited in the tag dialog meanwhile are already stored and stay. */
    public void setTags(LinkedHashMap<String, CommonData> newTags) {
        // Only keys missing from newTags are dropped, and kept entries keep their current values:
        // current u1, u2, u3 with new u1, u3 leaves u1, u3. This changes only the in-memory map;
        // saveTags writes it to storage.
        getTags().keySet().retainAll(newTags.keySet());
    }

    public boolean isTagged(String user) {
        return getTags().containsKey(user);
    }

    public CommonData getTag(String user) {
        return getTags().get(user);
    }

    public void saveTag(CommonData tag) {
        // A tag with the same id replaces the old one in the same place.
        getTags().put(tag.id, tag);
        saveTags();
    }

    public void removeTag(String user) {
        getTags().remove(user);
        saveTags();
    }

    public void saveTags() {
        saveMap("tags", getTags());
    }
    //endregion

    //region UI helpers

    /** A snackbar on the current activity; it may be made on any thread. */
    public static Snackbar makeSnackbar(String text, int duration) {
        // Anchored on the content root of whichever activity BaseActivity reports as current.
        return Snackbar.make(BaseActivity.getCurrentActivity().findViewById(android.R.id.content), text, duration);
    }

    public static Snackbar makeSnackbar(int resId, int duration) {
        return makeSnackbar(BaseActivity.getCurrentActivity().getString(resId), duration);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // With references resolved, a non-zero resourceId means the attribute points at a colour
        // resource, read through ContextCompat; otherwise data holds the colour value itself.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The colour resource a theme attribute points at. */
    public static int getThemeColorResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // Returns 0 when the attribute holds a literal colour or is not set in the theme.
        return value.resourceId;
    }

    /** A colour per comment depth, repeating. */
    public int getAccentColor(int index) {
        // There are seven entries, so depth 9 gives entry 2 and depth 7 starts over. The index
        // must not be negative, since -1 % 7 is -1.
        return ACCENT_COLORS[index % ACCENT_COLORS.length];
    }

    public static void applyStatusBarColor(Window window, int color) {
        // setStatusBarColor exists from API 21; on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    public static void hideKeyboard(Activity activity, Window window) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token works whichever view of the window has focus.
        manager.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
    }

    public float dpToPx(float dp) {
        // Uses the current context's density: 8 dp at density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Scales down to fit the limits; a limit of 0 or less is ignored. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = 1f;
        // Starting from 1 means the bitmap is only ever shrunk, never enlarged.
        if (maxWidth > 0) scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
        if (maxHeight > 0) scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
        // A bitmap that already fits is returned as is, not copied.
        if (scale == 1f) return bitmap;
        // Example: an 800x600 bitmap with limits of 400 and 400 gives scale min(0.5, 0.667) = 0.5,
        // so the result is 400x300. Math.max keeps each side at least 1 pixel, because
        // createScaledBitmap rejects zero sizes; the original bitmap is left untouched.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Releases the bitmaps of the image views in the tree. */
    public void recycleViewTree(View root) {
        final ImageViewRecycler recycler = new ImageViewRecycler();
        ViewTreeWalker.ViewVisitor visitor = new ViewTreeWalker.ViewVisitor() {
            @Override
            public void visit(View v) {
                if (v instanceof ImageView) recycler.recycleView((ImageView) v);
            }
        };
        // The root goes to the visitor itself, and a ViewGroup root is also passed to visitAll; a
        // null root does nothing.
        if (root != null) visitor.visit(root);
        if (root instanceof ViewGroup) ViewTreeWalker.create(visitor).visitAll((ViewGroup) root);
    }

    /** Relative time, e.g. "5 min. ago". */
    public String timeAgo(Date date) {
        // Uses minute resolution with abbreviated units; the wording follows the device locale.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    public static Date nowUtc() {
        // A Date is a count of milliseconds with no time zone, so the current time needs no
        // conversion.
        return new Date();
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }

    public String readAsset(String fileName) throws IOException {
        // The \\A delimiter matches only at the start of input, so next() returns the whole file
        // as one UTF-8 token.
        Scanner scanner = new Scanner(context.getAssets().open(fileName), "UTF-8").useDelimiter("\\A");
        String text = scanner.next();
        // Closing the scanner also closes the asset stream.
        scanner.close();
        return text;
    }

    /**
     * Every text change restarts the delay; then up to max subreddit names matching the field's
     * text are fetched into the adapter and offered.
     */
    public RunnableDelayHandler setupAutoComplete(final AutoCompleteTextView field, final View progress, final FilterableArrayAdapter<String> adapter, final int max) {
        return new RunnableDelayHandler(new Runnable() {
            @Override
            public void run() {
                String query = field.getText().toString();
                try {
                    // The query is URL-encoded before the search; for example, "new york" becomes
                    // "new+york".
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                // The progress view is hidden again only in onResult.
                progress.setVisibility(View.VISIBLE);
                getRedditAnonClient().searchSubreddits(query, max, new RedditAnonClient.ResultCallback<Listing<Subreddit>>() {
                    @Override
                    public void onResult(Listing<Subreddit> result) {
                        // The adapter is refilled from scratch with the display names of the
                        // subreddits found.
                        adapter.clear();
                        for (Subreddit subreddit : result) {
                            adapter.add(subreddit.data("display_name"));
                        }
                        adapter.notifyDataSetChanged();
                        progress.setVisibility(View.GONE);
                        // Filters by the field's current text, which may have changed since the
                        // query. The field is the FilterListener, so it shows its list once
                        // filtering ends.
                        adapter.getFilter().filter(field.getText(), field);
                    }
                });
            }
        });
    }

    /** Starts a sync of the widget feed; a full name asks for the page after it. */
    public static void requestSync(String fullName) {
        Bundle extras = new Bundle();
        extras.putString(TodayWidget.BUNDLE_EXTRA, fullName);
        // MANUAL and EXPEDITED make the sync run at once, ignoring the user's auto-sync setting
        // and any backoff.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // The account and authority come from the build configuration and must match the app's
        // sync adapter for the request to reach it.
        ContentResolver.requestSync(new Account(BuildConfig.APP_NAME, BuildConfig.ACCOUNT_TYPE), BuildConfig.PROVIDER_AUTHORITY, extras);
    }

    /** The watch's own subreddit choice is a paid feature, like the widget's. */
    public static boolean useWearSelectedSubs() {
        return isPro();
    }
    //endregion

    //region dialogs

    public static AlertDialog.Builder buildConfirmDialog(Activity activity, String message, AppUtils.ResultCallback callback) {
        // Thin wrappers over AppUtils' dialog builders; the caller must show the returned builder.
        return AppUtils.createOkCancelDialog(activity, message, callback);
    }

    public static AlertDialog.Builder buildMessageDialog(Context context, String message) {
        return AppUtils.createMessageDialog(context, message);
    }

    /** OK opens this app's store page, then the callback runs. */
    public static AlertDialog.Builder buildGetAppDialog(final Activity activity, String message, final AppUtils.ResultCallback callback) {
        return AppUtils.createOkCancelDialog(activity, message, new AppUtils.ResultCallback() {
            @Override
            public void onPositive() {
                // The store page opens before the caller's positive callback runs.
                openStorePage(activity, BuildConfig.APPLICATION_ID);
                callback.onPositive();
            }

            @Override
            public void onNegative() {
                callback.onNegative();
            }
        });
    }

    /** Tells that the feature is in the paid version; OK opens its store page. */
    public static AlertDialog.Builder buildFreeVersionDialog(final Activity activity) {
        return AppUtils.createOkCancelDialog(activity, activity.getString(R.string.only_in_paid_version), new AppUtils.ResultCallback() {
            @Override
            public void onPositive() {
                // Opens the paid app's store page, not this build's.
                openStorePage(activity, PAID_APP_ID);
            }

            @Override
            public void onNegative() {
            }
        });
    }

    private static void openStorePage(Context context, String appId) {
        // A market: URI, which an installed store app handles.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
    }

    /** HTML, images included, in a dialog. */
    public static void showHtmlDialog(Context context, String html) {
        WebView webView = new WebView(context);
        // Loaded from a string with no base URL, so images need absolute URLs to load.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        showViewDialog(context, webView);
    }

    /** A web page in a dialog; its links open inside it. */
    public static void showWebDialog(Context context, String url) {
        WebView webView = new WebView(context);
        // Without a WebViewClient, a WebView hands clicked links to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        showViewDialog(context, webView);
    }

    private static void showViewDialog(Context context, View view) {
        // OK has no listener and only closes the dialog.
        new AlertDialog.Builder(context).setView(view).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void openReddiquette(Context context) {
        showWebDialog(context, RedditAnonClient.BASE_URL + "wiki/reddiquette");
    }

    /** The markdown forms and what they give. */
    public static void showFormattingHelp(Activity activity) {
        try {
            // Reads through the singleton's current context, so getInstance(Context) must have run
            // first; a missing asset is logged and no dialog appears.
            showHtmlDialog(activity, getExistingInstance().readAsset("formatting_help.html"));
        } catch (IOException e) {
            Telemetry.logException(e, "Defaults");
        }
    }
    //endregion
}
