/*
 * Watch activity that lists the feed. onCreate stores itself in a static instance and builds the
 * list adapter around the progress bar. Once the WearConnector reports a connection, it sends a
 * "redfeed/main" message with no payload. Answers arrive later through GetInstance() from threads
 * other than the UI thread. For that reason ClearLoading, Add and NoNetVisibility only post their
 * view changes with runOnUiThread.
 */
package org.cylerix.dk.redfeed;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.adapter.RedditListAdapter;
import org.cylerix.dk.redfeed.data.WearMainResponse;

/**
 * Watch feed list: asks the phone for the first page; the listener service hands the answers in
 * from its own thread.
 */
public class MainActivity extends Activity {
    /**
     * Read from the current configuration on every onCreate; being static, it can be read without
     * a reference to the activity.
     */
    public static boolean IsRound;
    /**
     * Set in onCreate, so GetInstance returns null until the first activity has been created.
     */
    private static MainActivity instance;
    private RedditListAdapter adapter;
    private ProgressBar pbLoading;
    private View tvNoNet;

    public static MainActivity GetInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        IsRound = getResources().getConfiguration().isScreenRound();
        setContentView(R.layout.activity_main);
        pbLoading = (ProgressBar) findViewById(R.id.activity_main_pb_loading);
        tvNoNet = findViewById(R.id.activity_main_tv_no_net);
        adapter = new RedditListAdapter(this, pbLoading);
        ((WearableListView) findViewById(R.id.activity_main_lst)).setAdapter(adapter);
        new WearConnector(this, new WearConnector.IWearConnector() {
            @Override
            public void onConnected(WearConnector wc) {
                // A null payload asks for the first page; the test's load-more case shows a later
                // request carrying the last item's id instead.
                wc.sendMessage("redfeed/main", null);
            }
        });
    }

    public void ClearLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The list is handed to the adapter only when the posted runnable runs, not when Add is
     * called, so a caller that changes it in between changes what gets added.
     */
    public void Add(final ArrayList<WearMainResponse> response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.Add(response);
            }
        });
    }

    public void NoNetVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvNoNet.setVisibility(visibility);
            }
        });
    }
}
