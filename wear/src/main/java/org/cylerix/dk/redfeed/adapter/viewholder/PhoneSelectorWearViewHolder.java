/*
 * Backs one row of a wear action list. Binding shows an icon and title from one response and makes
 * the whole row clickable. A tap starts ConfirmationActivity with the open-on-phone animation,
 * then serializes a second response to JSON and sends it to the phone through a fresh
 * WearConnector. The row's list position picks the message path: 0 opens the detail, 1 the author,
 * 2 the subreddit and 3 the browser.
 */
package org.cylerix.dk.redfeed.adapter.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.nio.charset.Charset;

import org.cylerix.dk.redfeed.R;
import org.cylerix.dk.redfeed.WearConnector;
import org.cylerix.dk.redfeed.data.WearMainResponse;

public class PhoneSelectorWearViewHolder extends WearableListView.ViewHolder {

    private View root;
    private final Activity ctx;
    private CircledImageView ivImage;
    private TextView tvTitle;

    public PhoneSelectorWearViewHolder(final Activity ctx, final View itemView) {
        super(itemView);
        this.ctx = ctx;
        this.root = itemView;
        ivImage = (CircledImageView) root.findViewById(R.id.fragment_phone_selector_lst_item_iv_img);
        tvTitle = (TextView) root.findViewById(R.id.fragment_phone_selector_lst_item_tv_title);
    }

    /**
     * wmr supplies only this row's icon and title. dataWmr is the payload that the tap sends.
     */
    public void onBindViewHolder(final WearMainResponse wmr, final int position, final WearMainResponse dataWmr) {

        // getS() must hold a resource id as a decimal string; for example "2130837504" parses to
        // that id. Text that is not a number makes Integer.valueOf throw NumberFormatException
        // during binding.
        ivImage.setImageResource(Integer.valueOf(wmr.getS()));
        tvTitle.setText(wmr.getT());

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ctx, ConfirmationActivity.class);
                intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                ctx.startActivityForResult(intent, 0);

                // Serializing at tap time captures dataWmr's fields as they are at that moment.
                // The same byte array is shared by whichever branch runs below.
                final byte [] data = new Gson().toJson(dataWmr).getBytes(Charset.forName("UTF-8"));

                // The confirmation animation is launched before this switch runs. A position
                // outside 0–3 therefore still shows it, but no message is sent.
                switch (position) {
                    case 0: //Reddit page
                        // Every case creates its own connector and sends only after onConnected,
                        // so each tap produces one connection and one message.
                        new WearConnector(ctx, new WearConnector.IWearConnector() {
                            @Override
                            public void onConnected(final WearConnector wc) {
                                wc.sendMessage("redfeed/main/opendetail", data);
                            }
                        });
                        break;
                    case 1 : //Open author
                        new WearConnector(ctx, new WearConnector.IWearConnector() {
                            @Override
                            public void onConnected(final WearConnector wc) {
                                wc.sendMessage("redfeed/main/openauthor", data);
                            }
                        });
                        break;
                    case 2://Open subreddit
                        new WearConnector(ctx, new WearConnector.IWearConnector() {
                            @Override
                            public void onConnected(final WearConnector wc) {
                                wc.sendMessage("redfeed/main/opensubreddit", data);
                            }
                        });
                        break;
                    case 3 : //Open browser
                        new WearConnector(ctx, new WearConnector.IWearConnector() {
                            @Override
                            public void onConnected(final WearConnector wc) {
                                wc.sendMessage("redfeed/main/openbrowser", data);
                            }
                        });
                        break;
                }
            }
        });
    }
}
