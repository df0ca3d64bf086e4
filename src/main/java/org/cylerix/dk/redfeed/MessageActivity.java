/*
 * Lists the user's private messages. onCreate sets up the toolbar and a RecyclerView with
 * MessageAdapter, then starts one load. loadMessages fetches /message/messages on a background
 * thread and parses the data node as a Listing of Message. Then, on the main thread, it hides the
 * spinner and replaces the adapter's rows. The list is complete before it is handed to the main
 * thread.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Message;

import java.util.ArrayList;
import java.util.List;

import org.cylerix.dk.redfeed.adapter.MessageAdapter;
import org.cylerix.dk.redfeed.data.reddit.NoMessage;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FeedItemAnimator;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * Private messages of the signed-in user named by the extra "bundleAuthorExtra". An empty or
 * failed load shows the empty row.
 */
public class MessageActivity extends BaseActivity {

    private MessageAdapter adapter;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        // Tinted with the theme's toolbar foreground colour only when an icon is present.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title is null when the extra is missing.
        setTitle(getIntent().getStringExtra("bundleAuthorExtra"));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_message_lst_messages);
        recyclerView.setItemAnimator(new FeedItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);
        loadingView = findViewById(R.id.activity_message_pb_loading);
        loadMessages();
    }

    private void loadMessages() {
        loadingView.setVisibility(View.VISIBLE);
        Defaults.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Message> messages = new ArrayList<>();
                try {
                    RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                    RestResponse response = reddit.execute(reddit.request().path("/message/messages").get().build());
                    // A response with errors leaves the list empty without logging, with the same
                    // result as a thrown exception.
                    if (!response.hasErrors())
                        messages.addAll(new Listing<>(response.getJson().get("data"), Message.class));
                } catch (Exception e) {
                    Telemetry.logException(e, "MessageActivity");
                }
                // The placeholder keeps the list from being empty, so the adapter always gets at
                // least one row.
                if (messages.isEmpty())
                    messages.add(new NoMessage(null));
                Defaults.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        // Clearing first makes a load replace the rows rather than add to them.
                        adapter.clearMessages();
                        adapter.addMessages(messages);
                    }
                });
            }
        });
    }
}
