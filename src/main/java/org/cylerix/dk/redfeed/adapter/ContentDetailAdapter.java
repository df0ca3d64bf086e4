/*
 * Drives a RecyclerView for one submission's detail screen. Row 0 uses a single prebuilt holder
 * and binds nothing. Row 1 shows either the submission's self text or, for a live-update thread, a
 * feed of live entries, and each later row is a flattened comment or a load-more stub.
 * setSubmission must run before binding, because it fills the shared items list that
 * getItemViewType, onBindViewHolder and load-more insertion all index into. Live entries sit in
 * liveUpdates, filled by paged fetches and WebSocket messages, and each change sets needsRebuild
 * and posts notifyItemChanged(1) so row 1 redraws.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.rjeschke.txtmark.Processor;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.LiveThread;
import net.dean.jraw.models.LiveUpdate;
import net.dean.jraw.models.Submission;

import org.json.JSONException;
import org.json.JSONObject;
import org.cylerix.dk.redfeed.BaseActivity;
import org.cylerix.dk.redfeed.ContentDetailActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.adapter.comment.CommentViewHolder;
import org.cylerix.dk.redfeed.adapter.comment.RowActionListener;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.reddit.LoadMoreCommentNode;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.ClickableLinkMovement;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.RunnableDelayHandler;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * Besides adapting rows, acts as the RowActionListener for comment holders, so it decides which
 * single comment row shows its expanded top and bottom sections.
 */
public class ContentDetailAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RowActionListener {
    /**
     * Holder for view type 0 (row 0); it keeps only the inflated root and is never filled in by
     * onBindViewHolder.
     */
    public class EmptyHolder extends RecyclerView.ViewHolder {
        public View root;
        public EmptyHolder(View itemView) {
            super(itemView);
            root =itemView;
        }
    }
    /**
     * Holder for row 1; detailContainer receives either the live-update views or stays a wrapper
     * around detailText for self text, and divider is recoloured per theme on each non-live bind.
     */
    public class SubmissionHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView commentCountText ;
        public TextView detailText ;
        public LinearLayout detailContainer ;
        public View divider;
        public SubmissionHolder(View itemView) {
            super(itemView);
            root =itemView;
            detailContainer= (LinearLayout) itemView.findViewById(R.id.activity_content_detail_submission_ll_detail);
            detailText = (TextView) itemView.findViewById(R.id.activity_content_detail_submission_tv_detail);
            commentCountText = (TextView) itemView.findViewById(R.id.activity_content_detail_submission_tv_comment_count);
            divider =  itemView.findViewById(R.id.activity_content_detail_submission_v_line);

        }
    }
    /**
     * Holder for a load-more stub row; linesContainer receives one thin vertical line per extra
     * nesting level, and loadingFrame shows while more comments are being fetched.
     */
    public class LoadMoreHolder extends RecyclerView.ViewHolder {
        public Button loadMoreButton;
        public LinearLayout linesContainer;
        public FrameLayout loadingFrame;
        public View root;
        public LoadMoreHolder(View itemView) {
            super(itemView);
            root =itemView;
            linesContainer = (LinearLayout) itemView.findViewById(R.id.activity_content_detail_comment_more_ll_lines);
            loadMoreButton = (Button) itemView.findViewById(R.id.activity_content_detail_comment_more_but_load_more);
            loadingFrame = (FrameLayout) itemView.findViewById(R.id.small_loading_frame);
            // Starts hidden so a freshly created stub shows only its button; the click handler
            // makes it visible and the main-thread completion hides it again.
            loadingFrame.setVisibility(View.GONE);
        }
    }
    /**
     * Flat, depth-first list of rows. Index 0 and 1 both hold the submission's root node as
     * placeholders for the spacer and submission rows, and each later entry is either a
     * CommentNode or a LoadMoreCommentNode wrapper.
     */
    private ArrayList<Iterable<CommentNode>> items = new ArrayList<>();
    /**
     * The one comment whose top and bottom sections are expanded; compared by identity in bindRow
     * so a recycled holder only expands when it shows this exact node.
     */
    private CommentNode selectedComment = null;
    /**
     * Holder last expanded by onRowClick, collapsed again when another row is clicked.
     */
    private CommentViewHolder currentHolder;
    /**
     * Returned by isEnabled; only changed through setLoading.
     */
    private Boolean loading = false;
    /**
     * Passed on to every CommentViewHolder bind; setSortOrder replaces it and rebinds all rows.
     */
    private String sortOrder;
    private final RecyclerView recyclerView;
    /**
     * Handed unchanged to each CommentViewHolder bind.
     */
    private final String submissionKey;
    private Submission submission;
    /**
     * Used for inflating views, for the live viewer-count views and indicator, and for starting
     * the user profile screen.
     */
    private ContentDetailActivity activity;
    /**
     * Null means live data has not been started for this screen; the first live bind of row 1 sets
     * an unconnected instance, openLiveThread replaces it, and the complete message and
     * releaseLive set it back to null.
     */
    private WebSocketConnection liveSocket;
    /**
     * Row 1 rebuilds its live-update views only while this is true. The rebuild clears it, and a
     * fetched page, the load-more button or a socket change sets it again. A notifyItemChanged(1) on
     * its own does not redraw the list.
     */
    private boolean needsRebuild = true;
    /**
     * Live entries in display order. Real entries carry a non-null id and a Boolean in reserved3
     * for the struck-out state; an entry with a null id is a paging marker whose link holds the
     * full name to page after, drawn as a load-more button.
     */
    private ArrayList<CommonData> liveUpdates = new ArrayList<>();
    /**
     * Guards additions, clears and the delete-and-remove step on liveUpdates, which are reached
     * from fetch callbacks, the socket handler and binds.
     */
    private final Object lock = new Object();

    /**
     * Built once in the constructor and handed back by onCreateViewHolder for view type 0 instead
     * of inflating a new one.
     */
    public EmptyHolder emptyHolder;
    public CommentViewHolder selectedHolder;

    /**
     * Inflates the row 0 layout at once with no parent, so the layout's own root layout parameters
     * are not applied until the RecyclerView attaches it.
     */
    public ContentDetailAdapter(ContentDetailActivity activity, RecyclerView recyclerView, String submissionKey) {
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.activity_content_detail_empty, null, false);
        emptyHolder = new EmptyHolder(view);
        this.recyclerView = recyclerView;
        this.submissionKey = submissionKey;
    }
    /**
     * Maps the four view types to holders: 0 reuses emptyHolder (inflating one only if it was
     * cleared), 1 builds a SubmissionHolder, 2 a CommentViewHolder, and any other type a
     * LoadMoreHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       RecyclerView.ViewHolder holder;
        if (viewType == 0)
        {
            // Row 0 exists once per list, so the same holder object is returned whenever the
            // RecyclerView asks for type 0.
            if (emptyHolder!=null) {
                holder =  emptyHolder;
            } else
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_content_detail_empty, parent, false);
                holder = emptyHolder = new EmptyHolder(view);
            }
        }else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_content_detail_submission, parent, false);
            holder = new ContentDetailAdapter.SubmissionHolder(view);
        } else if (viewType==2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_content_detail_comment, parent, false);
            holder = new CommentViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_content_detail_comment_more, parent, false);
            holder = new LoadMoreHolder(view);
        }
        return holder;
    }

    /**
     * Reconnects a socket kept by stopLive; does nothing once releaseLive or a complete message
     * has set the socket to null.
     */
    public void resumeLive()
    {
        if (liveSocket != null)
            liveSocket.reconnect();

    }

    /**
     * Disconnects but keeps the socket object, so a later resumeLive can reconnect it without
     * fetching pages again.
     */
    public void stopLive()
    {
        if (liveSocket != null)
            liveSocket.disconnect();
    }

    /**
     * Disconnects and drops the socket; the next bind of row 1 on a live thread then takes the
     * first-load branch, clearing liveUpdates and fetching the first page and thread info again.
     */
    public void releaseLive()
    {
        if (liveSocket != null)
        {
            liveSocket.disconnect();
            liveSocket = null;
        }
    }



    /**
     * Position alone decides rows 0 and 1, even though both hold the root node; beyond that, a
     * LoadMoreCommentNode entry gives type 3 and any other node type 2.
     */
    @Override
    public int getItemViewType(int position) {
        Iterable<CommentNode> wrapper = items.get(position);
        return position==0?0:position==1?1:(wrapper instanceof LoadMoreCommentNode? 3:2);

    }



    /**
     * Turns one fetched page into CommonData rows and appends them behind the existing entries,
     * ending with a new paging marker. Example: liveUpdates [A, B, M1] with page [C, D] becomes
     * [A, B, C, D, M2], where M2.link is D's full name, so tapping M2 fetches the page after D.
     */
    private void appendLiveUpdates(Listing<LiveUpdate> listing)
    {
        // Drops the last entry, which is the paging marker from the previous page, because the new
        // page's rows must come before the new marker. An empty page therefore removes the button
        // and returns before any redraw is posted.
        if (liveUpdates.size()>0)   liveUpdates.remove(liveUpdates.size() - 1);
        if ( listing.size()==0) return;
        ArrayList<CommonData>appendList = new ArrayList<>();
        String lastUpdatename=null;
        for (LiveUpdate liveUpdate : listing) {
            CommonData commondata = new CommonData();
            commondata.id = liveUpdate.getFullName();
            commondata.author = liveUpdate.getAuthor();
            commondata.title = liveUpdate.getBody();
            commondata.date = Defaults.getExistingInstance().timeAgo(liveUpdate.getCreatedUtc());
            commondata.reserved3 = liveUpdate.isStricken();
            lastUpdatename = liveUpdate.getFullName();
            appendList.add(commondata);
        }
        // Marker with a null id: the rebuild in onBindViewHolder draws it as a load-more button,
        // and its link is the last fetched full name used as the next page's after value.
        CommonData commondata = new CommonData();
        commondata.id = null;
        commondata.link = lastUpdatename;
        appendList.add(commondata);
        // Only the addAll is done under the lock; the CommonData objects are built first, outside
        // it.
        synchronized (lock) {
            liveUpdates.addAll(appendList);
        }
        // The flag and the notify are set together on the main thread; the existing field comment
        // explains why the notify alone does not redraw.
        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                needsRebuild = true;
                ContentDetailAdapter.this.notifyItemChanged(1);
            }
        });
    }
    /**
     * Shows the thread's viewer count and, if getState is true, connects a WebSocket whose handler
     * edits liveUpdates and the live indicator as messages arrive.
     */
    public void openLiveThread(final LiveThread thread)
    {
        // The field is replaced before the state check, so even a thread whose state is false
        // leaves a non-null socket behind, keeping later binds of row 1 on the rebuild path.
        liveSocket = new WebSocketConnection();
        Defaults.runOnMainThread(new Runnable ()
        {
            @Override
            public void run()
            {
                // The first count is prefixed with a tilde, the same form an activity message uses
                // when its count is fuzzed.
                activity.liveCountView.setText("~ " + thread.getViewerCount());
            }
        });

        if (thread.getState()) {
            // The socket URL arrives with the HTML entity for the ampersand in place of a plain
            // ampersand; replacing it makes the query string valid for the URI parse below.
            String url = thread.getWebsocketUrl().replace("&amp;","&");
            try {
                // A malformed URI or a connect failure is caught by the outer catch, printed and
                // otherwise ignored, leaving the socket unconnected.
                liveSocket.connect(new URI(url), new de.tavendo.autobahn.WebSocketHandler() {
                    @Override
                    public void onOpen()
                    {
                        super.onOpen();
                        Defaults.runOnMainThread(new Runnable ()
                        {
                            @Override
                            public void run()
                            {
                                activity.liveCountIndicator.setImageResource(R.drawable.circle_red);
                            }
                        });

                    }

                    // On any close the indicator turns gray and the count text is replaced by the
                    // off string.
                    @Override
                    public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
                        super.onClose(code, reason);
                        Defaults.runOnMainThread(new Runnable ()
                        {
                            @Override
                            public void run()
                            {
                                activity.liveCountIndicator.setImageResource(R.drawable.circle_gray);
                                activity.liveCountView.setText(R.string.off);
                            }
                        });
                    }

                    // Every message is JSON with a type field; doUpdate records whether row 1 must
                    // be rebuilt after the switch, and any JSONException from a missing field
                    // abandons only this message.
                    @Override
                    public void onTextMessage(String s) {
                        super.onTextMessage(s);

                        try {
                            JSONObject obj = new JSONObject(s);
                            JSONObject payload = null;
                            String topname = null;
                            boolean doUpdate = false;
                            // A JSONException from a missing type field ends this message before
                            // any case runs.
                            switch (obj.getString("type")) {
                                // Viewer-count message: count and fuzzed are read here and shown
                                // on the main thread, with a tilde prefix when fuzzed is true.
                                case "activity":
                                    payload = obj.getJSONObject("payload");
                                    final int count = payload.getInt("count");
                                    final boolean fuzzed = payload.getBoolean("fuzzed");
                                    Defaults.runOnMainThread(new Runnable ()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (fuzzed)
                                                activity.liveCountView.setText("~ " + count );
                                            else
                                                activity.liveCountView.setText(String.valueOf(count));
                                        }
                                    });
                                    break;
                                // A new update is built like a fetched one, but its date is
                                // computed from the current time because no timestamp is read from
                                // the payload.
                                case "update":
                                    payload = obj.getJSONObject("payload");
                                    CommonData commondata = new CommonData();
                                    // The id is taken from whichever of fullname, name or
                                    // _fullname is present; falling back to an empty string keeps
                                    // the entry a real row, because a null id would be drawn as a
                                    // paging button.
                                    if (payload.has("fullname")) {
                                        commondata.id = payload.getString("fullname");
                                    } else if (payload.has("name")) {
                                        commondata.id = payload.getString("name");
                                    } else if(payload.has("_fullname")) {
                                        commondata.id = payload.getString("_fullname");
                                    } else {
                                        commondata.id = "";
                                    }
                                    commondata.title = payload.getString("body");
                                    if (payload.has("author"))
                                        commondata.author = payload.getString("author");
                                    commondata.date = Defaults.getExistingInstance().timeAgo(Defaults.nowUtc());
                                    if (payload.has("stricken")) {
                                        commondata.reserved3 = payload.getBoolean("stricken");
                                    }
                                    else
                                    {
                                        commondata.reserved3 = false;
                                    }
                                    // New updates go to index 0, ahead of all fetched pages, so
                                    // the paging marker stays last where appendLiveUpdates expects
                                    // it.
                                    synchronized (lock) {
                                        liveUpdates.add(0, commondata);
                                    }
                                    doUpdate = true;
                                    break;
                                // Strike message: the payload's full name is matched against entry
                                // ids, skipping paging markers whose id is null; after the loop
                                // doUpdate is set true unconditionally, so row 1 is always
                                // rebuilt.
                                case "stricken":
                                    payload = obj.getJSONObject("payload");
                                    if (payload.has("fullname")) {
                                        topname = payload.getString("fullname");
                                    } else if (payload.has("name")) {
                                        topname = payload.getString("name");
                                    } else if(payload.has("_fullname")) {
                                        topname = payload.getString("_fullname");
                                    }
                                    for(int i=0;i< liveUpdates.size();i++) {
                                        CommonData cd = liveUpdates.get(i);
                                        if (cd.id!=null) {
                                            if (cd.id.equals(topname)) {
                                                if (!(Boolean)liveUpdates.get(i).reserved3)
                                                    doUpdate = true;
                                                liveUpdates.get(i).reserved3 = Boolean.valueOf(doUpdate);
                                                break;
                                            }
                                        }
                                    }
                                    doUpdate = true;
                                    break;
                                // Delete message: the entry whose id equals the payload name is
                                // removed under the lock; if no name field is present nothing is
                                // searched and no redraw is posted.
                                case "delete":
                                    payload = obj.getJSONObject("payload");
                                    if (payload.has("fullname")) {
                                        topname = payload.getString("fullname");
                                    } else if (payload.has("name")) {
                                        topname = payload.getString("name");
                                    } else if(payload.has("_fullname")) {
                                        topname = payload.getString("_fullname");
                                    }
                                    int foundIdx =-1;
                                    if (topname != null)
                                    {
                                        synchronized (lock) {
                                            for(int i=0;i< liveUpdates.size();i++) {
                                                CommonData cd = liveUpdates.get(i);
                                                if (cd.id!=null) {
                                                    if (cd.id.equals(topname)) {
                                                        foundIdx = i;
                                                        break;
                                                    }
                                                }
                                            }
                                            // foundIdx stays -1 when no entry matches, so an
                                            // unknown name removes nothing but still causes a
                                            // redraw.
                                            if (foundIdx >= 0)
                                                liveUpdates.remove(foundIdx);
                                        }
                                        doUpdate = true;
                                    } else doUpdate = false;
                                    break;
                                // Completion closes and nulls the socket on the main thread and
                                // greys the indicator; doUpdate stays false, so the entries
                                // already shown are left as they are.
                                case "complete":
                                    if (liveSocket  != null)
                                    {
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                liveSocket.disconnect();
                                                liveSocket = null;
                                                activity.liveCountIndicator.setImageResource(R.drawable.circle_gray);
                                                activity.liveCountView.setText(R.string.off);
                                            }
                                        });
                                    }
                                    break;
                                // Message types not listed above still trigger a rebuild of row 1.
                                default:
                                    doUpdate = true;
                                    break;
                            }
                            if (doUpdate) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        needsRebuild = true;
                                        ContentDetailAdapter.this.notifyItemChanged(1);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }   catch (Exception ex)
            {
                // Errors building the URI or connecting are only printed; the indicator keeps its
                // earlier state.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Fetches one page of live updates for the thread named by the submission's media event_id; a
     * null updateId asks for the first page, otherwise the page after that full name.
     * loadingFrame, when given, is hidden before the page is appended.
     */
    private void loadLiveUpdates(final String updateId, @Nullable final FrameLayout loadingFrame)
    {
        // Logged-in users fetch with their own client on a background thread; others go through
        // the anonymous client's callback.
        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        final RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                        HttpRequest.Builder builder = reddit.request()
                                .endpoint(Endpoints.LIVE_THREAD, submission.getDataNode().get("media").get("event_id").asText());
                        // Only a paging request sends the after parameter; the first page omits
                        // it.
                        if (updateId != null)
                            builder.query("after", updateId);
                        HttpRequest request = builder.build();
                        final RestResponse response = reddit.execute(request);
                        // A response with errors is dropped without hiding loadingFrame or
                        // appending anything.
                        if (!response.hasErrors()) {
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Hidden first so the spinner goes away even if building
                                        // the listing below throws.
                                        if (loadingFrame != null ) loadingFrame.setVisibility(View.GONE);
                                        ContentDetailAdapter.this.appendLiveUpdates(new Listing<LiveUpdate>(response.getJson().get("data"), LiveUpdate.class));
                                    } catch (Exception ex) {
                                        Telemetry.logException(ex, new Object[]{"ContentDetailActivity", "Comment Fetch"});
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // Any failure while building or running the request is logged and reported
                        // with a short snackbar.
                        Telemetry.logException(ex, new Object[]{"ContentDetailActivity"});
                        Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        } else
        {
            // Same media event_id lookup as the logged-in path, with paging passed as updateId.
            Defaults.getExistingInstance().getRedditAnonClient().getLiveUpdates(submission.getDataNode().get("media").get("event_id").asText(), updateId, new RedditAnonClient.ResultCallback<Listing<LiveUpdate>>(){
                @Override
                public void onResult(Listing<LiveUpdate> result) {
                    if (loadingFrame != null ) loadingFrame.setVisibility(View.GONE);
                    ContentDetailAdapter.this.appendLiveUpdates(result);
                }
            });
        }
    }

    /**
     * Row 0 binds nothing. Row 1 draws either the live feed or the self text, plus the comment
     * count. Type 2 rows delegate to CommentViewHolder, and type 3 rows draw depth lines and wire
     * the load-more button that splices fetched comments into items.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (position != 0) {
            // The shared image loader is initialised lazily on the first bind of any non-spacer
            // row, using the app-wide configuration.
            if (!ImageLoader.getInstance().isInited())
                ImageLoader.getInstance().init(Defaults.getExistingInstance().imageLoaderConfig);
            if (position == 1) {
                final ContentDetailAdapter.SubmissionHolder submissionHolder = (ContentDetailAdapter.SubmissionHolder) holder;
                // A live thread is recognised only when the submission's media node exists and its
                // type text is liveupdate; any other submission takes the self-text branch.
                if (submission.getDataNode().get("media") != null && !submission.getDataNode().get("media").equals("null")
                        && submission.getDataNode().get("media").get("type") != null && submission.getDataNode().get("media").get("type").asText().equals("liveupdate")) {
                    // The activity's viewer-count area is shown for live threads; this adapter
                    // fills its text and indicator.
                    activity.liveCountContainer.setVisibility(View.VISIBLE);
                    // A null socket means live data has not been opened for this screen yet. The
                    // bind sets an unconnected socket, shows a spinner and starts both the first
                    // page fetch and the thread-info fetch, so later binds take the rebuild branch
                    // instead. openLiveThread then puts the connected socket in its place.
                    if (liveSocket == null) {
                        liveSocket = new WebSocketConnection();
                        // The first page is fetched again, so what an earlier socket listed goes.
                        synchronized (lock) {
                            liveUpdates.clear();
                        }
                        // The container is emptied and shows only a centred spinner until the
                        // first page arrives and a rebuild replaces it.
                        submissionHolder.detailContainer.removeAllViews();
                        RelativeLayout topSpinnerLayout = new RelativeLayout(activity);
                        final ProgressBar topSpinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
                        topSpinner.setIndeterminate(true);
                        topSpinner.setVisibility(View.VISIBLE);
                        int spinnerSize = (int) Defaults.getExistingInstance().dpToPx(15);
                        topSpinner.setLayoutParams(new LinearLayout.LayoutParams(spinnerSize, spinnerSize));
                        // The spinner is centred inside a fixed 100 by 100 pixel cell of the
                        // RelativeLayout.
                        RelativeLayout.LayoutParams lpm = new RelativeLayout.LayoutParams(100, 100);
                        lpm.addRule(RelativeLayout.CENTER_IN_PARENT);
                        topSpinnerLayout.addView(topSpinner, lpm);
                        submissionHolder.detailContainer.addView(topSpinnerLayout);
                        // Both paths first call loadLiveUpdates for the first page, then fetch the
                        // thread's own data to open the socket.
                        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {

                            Telemetry.logMessage("ContentDetailActivity Fetching live");
                            loadLiveUpdates(null, null);
                            // Thread info comes from the about endpoint on a background thread,
                            // and openLiveThread runs on the main thread with the parsed
                            // LiveThread.
                            Defaults.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        final RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                                        HttpRequest request = reddit.request()
                                                .endpoint(Endpoints.LIVE_THREAD_ABOUT, submission.getDataNode().get("media").get("event_id").asText()).build();
                                        final RestResponse response = reddit.execute(request);
                                        if (!response.hasErrors()) {
                                            Defaults.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ContentDetailAdapter.this.openLiveThread(new LiveThread(response.getJson().get("data")));
                                                    } catch (Exception ex) {
                                                        Telemetry.logException(ex, new Object[]{"ContentDetailActivity", "Comment Fetch"});
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                        Telemetry.logException(ex, new Object[]{"ContentDetailActivity"});
                                        Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Telemetry.logMessage("ContentDetailActivity Fetching old live data");
                            try {
                                loadLiveUpdates(null, null);
                                // Anonymous thread info arrives through a callback that calls
                                // openLiveThread directly.
                                Defaults.getExistingInstance().getRedditAnonClient().getLiveThread(submission.getDataNode().get("media").get("event_id").asText(), new RedditAnonClient.ResultCallback<LiveThread>() {
                                    @Override
                                    public void onResult(LiveThread result) {
                                        ContentDetailAdapter.this.openLiveThread(result);
                                    }
                                });
                            } catch (Exception ex) {
                                Telemetry.logException(ex, new Object[]{"ContentDetailActivity"});
                                Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Later binds redraw the live feed only when a change has been flagged, so
                        // an ordinary rebind, such as a scroll back to row 1, keeps the views
                        // already built.
                        if (needsRebuild) {
                            needsRebuild = false;
                            submissionHolder.detailContainer.removeAllViews();
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            submissionHolder.detailText.setText("");
                            // The iteration over liveUpdates is not under the lock; each entry
                            // becomes one inflated view in list order, and the trailing paging
                            // marker becomes the load-more button at the bottom.
                            for (final CommonData data:liveUpdates) {
                                // A null id marks the paging entry.
                                if (data.id==null) {
                                    final View layout = inflater.inflate(R.layout.activity_content_detail_comment_more, submissionHolder.detailContainer, false);
                                    final FrameLayout frame = (FrameLayout) layout.findViewById(R.id.small_loading_frame);
                                    Button loadMoreButton = (Button) layout.findViewById(R.id.activity_content_detail_comment_more_but_load_more);
                                    // INVISIBLE keeps the spinner's space in the layout while
                                    // hiding it until the button is pressed.
                                    frame.setVisibility(View.INVISIBLE);
                                    loadMoreButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The tapped marker's link is the after value, and the
                                            // frame passed along is hidden once the next page
                                            // arrives.
                                            needsRebuild=true;
                                            frame.setVisibility(View.VISIBLE);
                                            loadLiveUpdates (data.link, frame);
                                        }
                                    });
                                    submissionHolder.detailContainer.addView(layout);
                                } else {
                                    // Real entry: one inflated row with date, author and rendered
                                    // body.
                                    final View layout = inflater.inflate(R.layout.activity_content_detail_live, submissionHolder.detailContainer, false);
                                    TextView tvDate = (TextView) layout.findViewById(R.id.activity_content_detail_live_tv_date);
                                    TextView tvDetail = (TextView) layout.findViewById(R.id.activity_content_detail_live_tv_detail);
                                    TextView tvAuthor = (TextView) layout.findViewById(R.id.activity_content_detail_live_tv_author);
                                    // reserved3 is set to a Boolean for every real entry, both
                                    // fetched and socket-made, so the cast holds; the strike flag
                                    // is set or cleared explicitly on the freshly inflated view.
                                    if ((Boolean)data.reserved3)
                                        tvDetail.setPaintFlags(tvDetail.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    else
                                        tvDetail.setPaintFlags(tvDetail.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));


                                    // Appended to whatever text the layout already holds for these
                                    // views.
                                    tvDate.append(data.date);
                                    tvAuthor.append("/u/" + data.author);

                                    // The body is Markdown: txtmark turns it into HTML and
                                    // htmlSpanner into spans, and the same URLSpan
                                    // save-and-restore used for self text keeps the Markdown
                                    // links.
                                    Spannable result = Defaults.htmlSpanner.fromHtml(Processor.process(data.title, Defaults.markdownConfig));
                                    SpannableString string = new SpannableString(result);
                                    // Linkify.addLinks removes existing URLSpans before adding its
                                    // own, so the Markdown links are recorded with their ranges
                                    // and flags first and put back afterwards.
                                    URLSpan[] spans = string.getSpans(0, string.length(), URLSpan.class);
                                    int[] startSpans = new int[spans.length];
                                    int[] endSpans = new int[spans.length];
                                    int[] flagSpans = new int[spans.length];
                                    // Get span positions
                                    for (int i = 0; i < spans.length; i++) {
                                        startSpans[i] = string.getSpanStart(spans[i]);
                                        endSpans[i] = string.getSpanEnd(spans[i]);
                                        flagSpans[i] = string.getSpanFlags(spans[i]);
                                    }
                                    // Add new links, the old linkification will be overridden
                                    Linkify.addLinks(string, Linkify.ALL);
                                    // Recreate the old spans
                                    for (int i = 0; i < spans.length; i++) {
                                        // Re-adding each saved span at its recorded range restores
                                        // the Markdown links on top of the auto-detected ones.
                                        string.setSpan(spans[i], startSpans[i], endSpans[i], flagSpans[i]);
                                    }
                                    tvDetail.setText(string);
                                    // A new movement method instance is set per row so links in
                                    // the body respond to taps.
                                    tvDetail.setMovementMethod(new ClickableLinkMovement());

                                    // The author name uses the theme colour for user names, and
                                    // tapping it opens that user's profile screen.
                                    tvAuthor.setTextColor(BaseActivity.getThemedColor(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), BaseActivity.THEME.REDDIT_USER));
                                    tvAuthor.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity, UserProfileActivity.class);
                                            intent.putExtra("authorextra", data.author);
                                            activity.startActivity(intent);
                                        }
                                    });
                                    submissionHolder.detailContainer.addView(layout);
                                }
                            }
                        }
                    }
                } else {
                    // Self text is shown only when the node exists and its text is neither the
                    // literal string null nor empty; otherwise the whole detail container is
                    // hidden.
                    JsonNode selftextNode  = submission.getDataNode().get("selftext");
                    if (selftextNode != null && selftextNode.asText().compareTo("null") != 0 && selftextNode.asText().compareTo("") != 0) {
                        submissionHolder.detailContainer.setVisibility(View.VISIBLE);
                        // Same Markdown-to-spans rendering and link-preserving Linkify pass as the
                        // live rows use.
                        Spannable result = Defaults.htmlSpanner.fromHtml(Processor.process(selftextNode.asText(), Defaults.markdownConfig));
                        SpannableString string = new SpannableString(result);
                        URLSpan[] spans = string.getSpans(0, string.length(), URLSpan.class);
                        int[] startSpans = new int[spans.length];
                        int[] endSpans = new int[spans.length];
                        int[] flagSpans = new int[spans.length];
                        // Get span positions
                        for(int i = 0; i < spans.length; i++)
                        {
                            startSpans[i] = string.getSpanStart(spans[i]);
                            endSpans[i] = string.getSpanEnd(spans[i]);
                            flagSpans[i] = string.getSpanFlags(spans[i]);
                        }
                        // Add new links, the old linkification will be overridden
                        Linkify.addLinks(string, Linkify.ALL);
                        // Recreate the old spans
                        for(int i = 0; i < spans.length; i++)
                        {
                            string.setSpan(spans[i], startSpans[i], endSpans[i], flagSpans[i]);
                        }
                        submissionHolder.detailText.setText(string);
                        // Even theme modes get the light rectangle background and odd modes the
                        // dark one; the SDK check picks setBackground on Jelly Bean and later, and
                        // setBackgroundDrawable before it.
                        if (BaseActivity.getCurrentActivity().getThemeMode() % 2 == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                submissionHolder.detailText.setBackground(activity.getResources().getDrawable(R.drawable.rectangle_light));
                            } else {
                                submissionHolder.detailText.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle_light));
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                submissionHolder.detailText.setBackground(activity.getResources().getDrawable(R.drawable.rectangle_dark));
                            } else {
                                submissionHolder.detailText.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rectangle_dark));
                            }
                        }
                        // The shared ClickableLinkMovement instance makes the links in the self
                        // text respond to taps.
                        submissionHolder.detailText.setMovementMethod(ClickableLinkMovement.getInstance());
                    } else {
                        submissionHolder.detailContainer.setVisibility(View.GONE);
                    }
                    // The divider is black for even theme modes and white for odd ones,
                    // independent of whether self text is shown.
                    if (BaseActivity.getCurrentActivity().getThemeMode() % 2 == 0) {
                        submissionHolder.divider.setBackgroundColor(Color.BLACK);
                    } else {
                        submissionHolder.divider.setBackgroundColor(Color.WHITE);
                    }
                }
                // The comment count is set for both the live and the self-text branch.
                submissionHolder.commentCountText.setText(String.valueOf(submission.getCommentCount()));

            } else {
                // Type 2 rows get a CommentViewHolder from onCreateViewHolder, and every other row
                // past 1 holds a LoadMoreCommentNode.
                if (holder instanceof CommentViewHolder) {
                    CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                    CommentNode comment = (CommentNode) items.get(position);
                    // The holder receives the shared items list and its position along with this
                    // adapter as its RowActionListener, the submission key and the current sort
                    // order.
                    commentViewHolder.bindComment(activity, recyclerView, this, comment, null, submissionKey, items, position, sortOrder);
                } else {
                    // The wrapper's node is the comment whose further replies are not loaded yet;
                    // its depth drives the indentation.
                    final LoadMoreCommentNode wrapper = (LoadMoreCommentNode) items.get(position);
                    if (holder instanceof LoadMoreHolder)
                    {
                        final LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
                        final CommentNode commentNode = wrapper.GetCommentNode();
                        // Each depth line gets 4 dp of margin on both sides, and depth-1 stubs
                        // reuse the right value on the container itself.
                        int leftDrawableMargin = (int) Defaults.getExistingInstance().dpToPx(4);
                        int rightDrawableMargin = (int) Defaults.getExistingInstance().dpToPx(4);

                        loadMoreHolder.linesContainer.removeAllViews();

                        // The same stored preference decides coloured or disabled-grey depth
                        // lines.
                        boolean showColoredLines = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("today_widget_settings_content_colored_comment_lines", true);

                        // One 1 dp line per level below depth 1: depth 4 draws three lines,
                        // coloured with accent indexes 0, 1 and 2, while depth 1 draws none.
                        for (int d = 2; d <= commentNode.getDepth(); d++) {
                            View line = new View(activity);
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) Defaults.getExistingInstance().dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT);
                            llp.setMargins(leftDrawableMargin, 0, rightDrawableMargin, 0);
                            if (showColoredLines) {
                                line.setBackgroundColor(Defaults.getExistingInstance().getAccentColor(d - 2));
                            } else {
                                line.setBackgroundColor(Defaults.getThemeColor(activity, R.attr.themeTextColorDisabled));
                            }
                            line.setLayoutParams(llp);
                            loadMoreHolder.linesContainer.addView(line);
                        }

                        // With no lines drawn, a depth-1 stub gets a 4 dp right margin on the
                        // container instead; deeper stubs reset it to zero, since their lines
                        // carry their own margins and recycled holders may have either setting.
                        if (commentNode.getDepth()==1)
                        {
                            LinearLayout.LayoutParams nnp = (LinearLayout.LayoutParams)loadMoreHolder.linesContainer.getLayoutParams();
                            nnp.setMargins(0,0, rightDrawableMargin, 0);
                            loadMoreHolder.linesContainer.setLayoutParams(nnp);
                        } else
                        {
                            LinearLayout.LayoutParams nnp = (LinearLayout.LayoutParams)loadMoreHolder.linesContainer.getLayoutParams();
                            nnp.setMargins(0,0, 0, 0);
                            loadMoreHolder.linesContainer.setLayoutParams(nnp);
                        }
                        // The background load runs under a name built from the comment's full
                        // name, so a stub rebound while its load is still running keeps the button
                        // disabled and cannot start a second load.
                        if (Defaults.isThreadAlive("ContentDetailCommentAdapterLoadMore" + commentNode.getComment().getFullName())) {
                            loadMoreHolder.loadMoreButton.setEnabled(false);
                        } else {
                            loadMoreHolder.loadMoreButton.setEnabled(true);
                        }
                        // Tapping disables the button, shows the spinner, fetches the missing
                        // replies in the background, then removes this stub and inserts the loaded
                        // subtrees in its place.
                        loadMoreHolder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMoreHolder.loadMoreButton.setEnabled(false);
                                loadMoreHolder.loadingFrame.setVisibility(View.VISIBLE);
                                // Rows inserted above since the bind, such as a new reply, have
                                // moved this row.
                                final int at = loadMoreHolder.getAdapterPosition();
                                // runWithTimeout is keyed by the same name the isThreadAlive check
                                // above uses.
                                Defaults.runWithTimeout("ContentDetailCommentAdapterLoadMore" + commentNode.getComment().getFullName(), new Runnable() {
                                    @Override
                                    public void run() {
                                        final RedditClient anonReddit = Defaults.getExistingInstance().getRedditAnonClient();
                                        // The user client is used when logged in, otherwise the
                                        // anonymous client.
                                        final RedditClient userReddit = Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)?Defaults.getExistingInstance().getUserClient():anonReddit;
                                        List<CommentNode>moreCommentNodes = null;
                                        try {
                                            moreCommentNodes = commentNode.loadMoreComments(userReddit);
                                        } catch (Exception e) {
                                            // A failed load yields an empty list, so the stub is
                                            // still removed and zero rows are inserted.
                                            moreCommentNodes = new ArrayList<CommentNode>();
                                        }
                                        // The load-more entry is removed from the position the row
                                        // had when tapped, and loaded nodes are inserted from that
                                        // same position.
                                        final List<CommentNode> loaded = moreCommentNodes;
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The spinner is hidden on the main thread before
                                                // the stub is removed.
                                                loadMoreHolder.loadingFrame.setVisibility(View.GONE);
                                                ContentDetailAdapter.this.items.remove(at);
                                                notifyItemRemoved(at);
                                                // Insertion runs through RunnableDelayHandler with a
                                                // 300 ms delay after the removal notice, and the
                                                // range notice is posted back to the main thread.
                                                new RunnableDelayHandler(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The inserted count is measured as the growth of
                                                        // items rather than loaded.size(), because each
                                                        // loaded node can expand into several rows.
                                                        int sizeBefore = ContentDetailAdapter.this.items.size();
                                                        int nextPos = at;
                                                        for (int i = 0; i < loaded.size(); i++) {
                                                            CommentNode node = loaded.get(i);
                                                            // insertCommentTree returns the next free index, so
                                                            // subtrees are placed one after another. Example:
                                                            // with at = 7, a node with one loaded child and then
                                                            // a stub node with no children fill positions 7, 8
                                                            // and 9, and the range insert reports (7, 3).
                                                            nextPos = insertCommentTree(node, nextPos);
                                                        }
                                                        final int itemcountNow = ContentDetailAdapter.this.items.size() - sizeBefore;
                                                        Defaults.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ContentDetailAdapter.this.notifyItemRangeInserted(at, itemcountNow);
                                                            }
                                                        });
                                                    }
                                                }).postWithDelay(300);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Counts both placeholder rows, so after setSubmission the count is the number of comment and
     * load-more rows plus two.
     */
    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }


    /**
     * Called back through RowActionListener for a comment holder; the sections are expanded only
     * when the node is the selected one by identity, and a non-selected row also hides its reply
     * layout.
     */
    @Override
    public void bindRow(RecyclerView.ViewHolder holder, Object wrapper) {
        CommentViewHolder commentHolder = (CommentViewHolder) holder;
        CommentNode commentNode = (CommentNode) wrapper;
        if (commentNode == selectedComment)
        {
            commentHolder.topLayout.setVisibility(View.VISIBLE);
            commentHolder.bottomLayout.setVisibility(View.VISIBLE);
        } else
        {
            commentHolder.topLayout.setVisibility(View.GONE);
            commentHolder.bottomLayout.setVisibility(View.GONE);
            commentHolder.replyLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps at most one expanded comment: the previously expanded holder is collapsed, then this
     * holder becomes current and is expanded.
     */
    @Override
    public void onRowClick(RecyclerView.ViewHolder holder, Object wrapper) {
        CommentViewHolder commentHolder = (CommentViewHolder) holder;
        CommentNode commentNode = (CommentNode) wrapper;
        // The collapse is skipped on the first click, when nothing is selected and currentHolder
        // is still null.
        if (selectedComment!=null)
        {
            currentHolder.topLayout.setVisibility(View.GONE);
            currentHolder.bottomLayout.setVisibility(View.GONE);
            currentHolder.replyLayout.setVisibility(View.GONE);
        }
        // The selection is taken from the holder's own node field, not from the wrapper argument.
        currentHolder = commentHolder;
        selectedComment = commentHolder.commentNode;
        commentHolder.topLayout.setVisibility(View.VISIBLE);
        commentHolder.bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null only if items is null; an out-of-range position still throws.
     */
    public Iterable<CommentNode> getItem(int position) {
        return (items!=null?items.get(position):null);
    }

    /**
     * Clears only the comment list; liveUpdates, the socket and the submission are left as they
     * are.
     */
    public void clearItems() {
        if (null != items) items.clear();
    }

    /**
     * Replaces the list with two root placeholders followed by a depth-first flattening of the
     * comment tree, and clears the live entries; it does not notify the RecyclerView itself.
     */
    public void setSubmission(Submission submission) {
        CommentNode root = submission.getComments();

        this.submission = submission;
        items.clear();

        // The root is added twice so positions 0 and 1 exist; getItemViewType uses their
        // positions, not their contents.
        items.add(root);
        items.add(root);
        liveUpdates.clear();
        // Top-level comments are flattened in order, each followed by its whole subtree.
        for(CommentNode child:root.getChildren()) {
            addCommentTree(child, 0, 4);
        }
    }

    public Iterable<CommentNode> getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Adds the node itself, then either a load-more wrapper when replies exist but none are
     * loaded, or each loaded child recursively. Example: a node X with unloaded replies becomes X
     * followed by its load-more stub.
     */
    private void addCommentTree(CommentNode node, int depth, int maxdepth) {
        items.add(node);

        // A node reporting more comments but having loaded children is expanded normally, with no
        // stub added.
        if (node.hasMoreComments() && node.getChildren().size() == 0) {
            LoadMoreCommentNode wrapper = new LoadMoreCommentNode(node);
            items.add(wrapper);
        } else {
                for(CommentNode child:node.getChildren()) {
                    addCommentTree(child, depth + 1, 4);
                }
        }
    }

    /**
     * Inserts one subtree at position and returns the index after it. A node with unloaded replies
     * and no children becomes only its load-more wrapper, not the node plus wrapper as
     * addCommentTree adds. Example: node Y at 5 with child Z fills 5 and 6 and returns 7.
     */
    private int insertCommentTree(CommentNode node, int position)
    {


        if (node.hasMoreComments() && node.getChildren().size() == 0) {
            LoadMoreCommentNode wrapper = new LoadMoreCommentNode(node);
            items.add(position++, wrapper);
        } else {
            items.add(position++, node);
            for(CommentNode child:node.getChildren()) {
                position = insertCommentTree(child, position);
            }
        }
        return position;
    }

    /**
     * Changing the order rebinds every row so each comment holder receives the new value.
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;

        notifyDataSetChanged();
    }

    /**
     * Stores the flag that isEnabled reports.
     */
    public void setLoading(Boolean isLoading) {
        loading = isLoading;
    }

    /**
     * Reports the current loading flag.
     */
    @Override
    public boolean isEnabled() {
        return loading;
    }
}
