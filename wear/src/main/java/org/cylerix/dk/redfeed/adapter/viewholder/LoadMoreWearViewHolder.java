/*
 * Backs the "load more" row of a wear list. Binding wires its button so that a tap shows the
 * caller's progress bar, opens a new WearConnector and, once connected, sends the response's
 * getD() text as UTF-8 bytes on the "redfeed/main" path.
 */
package org.cylerix.dk.redfeed.adapter.viewholder;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.nio.charset.Charset;

import org.cylerix.dk.redfeed.R;
import org.cylerix.dk.redfeed.WearConnector;
import org.cylerix.dk.redfeed.data.WearMainResponse;

public class LoadMoreWearViewHolder extends WearableListView.ViewHolder {

    private View root;
    private final Context ctx;
    private final Button butLoadMore;

    public LoadMoreWearViewHolder(final Context ctx, final View itemView) {
        super(itemView);
        this.ctx = ctx;
        this.root = itemView;
        this.butLoadMore= (Button) root.findViewById(R.id.activity_main_lst_load_more_but);
    }

    /**
     * The listener is set again on each bind, replacing the earlier one, so a tap always sends the
     * getD() value of the most recently bound response.
     */
    public void onBindViewHolder(final WearMainResponse wmr, final int position, final ProgressBar pbLoading) {
        butLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbLoading.setVisibility(View.VISIBLE);
                new WearConnector(ctx, new WearConnector.IWearConnector() {
                    @Override
                    public void onConnected(WearConnector wc) {
                        // This runs only after the connector reports a connection. The bytes are
                        // the UTF-8 encoding of getD(), so the receiver must decode them as UTF-8.
                        wc.sendMessage("redfeed/main", wmr.getD().getBytes(Charset.forName("UTF-8")));
                    }
                });
            }
        });
    }

}
