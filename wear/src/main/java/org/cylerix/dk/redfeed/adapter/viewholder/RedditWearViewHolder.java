/*
 * Fills one watch list row from a post: a shortened, HTML-unescaped title, the subreddit with a
 * "/r/" prefix, and the author. A tap on the row opens PhoneSelectorActivity with the post
 * attached.
 */
package org.cylerix.dk.redfeed.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.PhoneSelectorActivity;
import org.cylerix.dk.redfeed.R;
import org.cylerix.dk.redfeed.data.WearMainResponse;
import org.cylerix.dk.redfeed.shared.HtmlUtils;

public class RedditWearViewHolder extends WearableListView.ViewHolder {

    private View root;
    private final Context ctx;
    private TextView tvTitle;
    private TextView tvSubreddit;
    private TextView tvAuthor;

    public RedditWearViewHolder(final Context ctx,final View itemView) {
        super(itemView);
        this.ctx = ctx;
        this.root = itemView;
        tvTitle = (TextView) root.findViewById(R.id.activity_main_lst_item_tv_title);
        tvSubreddit = (TextView) root.findViewById(R.id.activity_main_lst_item_tv_subreddit);
        tvAuthor = (TextView) root.findViewById(R.id.activity_main_lst_item_tv_author);
    }

    /**
     * Each bind replaces the click listener, so a recycled holder always opens the post it was
     * bound to last.
     */
    public void onBindViewHolder(final WearMainResponse wmr, final int position) {
        //Set title
        int cutVal = MainActivity.IsRound ? 50 : 30;

        // The test is strictly greater-than, so a title of exactly cutVal characters is shown
        // whole without "...".
        if(wmr.getT().length() > cutVal) {
            // The cut is made on the escaped text, so an entity can be split, and the unescaped
            // result may be shorter than cutVal.
            String title = wmr.getT().substring(0, cutVal);
            tvTitle.setText(HtmlUtils.unescapeHtml3(title)+"...");
        } else {
            tvTitle.setText(HtmlUtils.unescapeHtml3(wmr.getT()));
        }

        tvSubreddit.setText("/r/" + wmr.getS());

        tvAuthor.setText(wmr.getA());

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, PhoneSelectorActivity.class);
                // The whole response object travels as an extra to PhoneSelectorActivity.
                intent.putExtra("detail_extra", wmr);
                ctx.startActivity(intent);
            }
        });
    }
}
