/*
 * Drives the subreddit drawer list. setListing builds the full list from up to three fixed
 * entries, read from the front page, all and random JSON assets, followed by the given listing.
 * filter rebuilds the visible list by url or title substring and always ends it with a search
 * entry. getView themes each row; for Subreddit items it shows title, url and a subscribe toggle
 * that reflects user_is_subscriber, and any other item shows as a "more" row. Nothing is shown
 * until setListing runs, because getCount treats the null lists as empty.
 */
package org.cylerix.dk.redfeed.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.Thing;

import org.cylerix.dk.redfeed.BaseActivity;
import org.cylerix.dk.redfeed.data.reddit.SearchSubreddit;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;

public class SubredditDrawerAdapter extends BaseAdapter {

    private final Activity activity;

    public SubredditDrawerAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null until setListing runs; filter does nothing while it is null.
     */
    ArrayList<Thing> visibleItems = null;
    ArrayList<Thing> allItems = null;

    public int getCount() {
        if (visibleItems != null)
            return visibleItems.size();
        else {
            return 0;
        }
    }

    public Object getItem(int position) {
        if (visibleItems != null)
            return visibleItems.get(position);
        return null;
    }

    public long getItemId(int position) {
        if (visibleItems != null)
            return position;
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View layout = convertView;

        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.cell_drawer, parent, false);
        }

        final Thing thing = visibleItems.get(position);

        // Generate view...

        TextView tvTitle = (TextView) layout.findViewById(R.id.cell_drawer_tv_subreddit_title);
        TextView tvURL = (TextView) layout.findViewById(R.id.cell_drawer_tv_subreddit_url);
        final ImageButton btnSubscribe = (ImageButton) layout.findViewById(R.id.cell_drawer_add_remove_subreddit);

        // Theming runs on every bind because recycled rows may have been themed for another state.
        BaseActivity.applyThemeToView(layout, BaseActivity.THEME.SUBREDDIT_LIST_BACKGROUND);
        BaseActivity.applyThemeToView(tvTitle, BaseActivity.THEME.SUBREDDIT_LIST_TITLE);
        BaseActivity.applyThemeToView(tvURL, BaseActivity.THEME.SUBREDDIT_LIST_URL);
        BaseActivity.applyThemeToView(btnSubscribe, BaseActivity.THEME.SUBREDDIT_LIST_SUBSCRIBE_BUTTON);


        if (thing instanceof Subreddit) {

            final Subreddit subreddit = (Subreddit) thing;

            String title = "";
            String url = "";

            try {
                title = subreddit.getDataNode().get("title").asText();
                // Titles over 30 characters are cut to 30 and given "...", so a 40-character title
                // shows as 33 characters.
                if (title.length() > 30) {
                    title = title.substring(0, 30).concat("...");
                }
                // The url is read after the title in the same try block, so a missing title also
                // leaves the url empty and hides it.
                url = subreddit.getDataNode().get("url").asText();
            } catch (Exception e) {
            }
            tvTitle.setText(title);

            // INVISIBLE rather than GONE keeps the row's height the same with or without a url.
            if (url.compareTo("") == 0) {
                tvURL.setVisibility(View.INVISIBLE);
            } else {
                tvURL.setVisibility(View.VISIBLE);
            }

            tvURL.setText(url);
            btnSubscribe.setVisibility(View.VISIBLE);

            String isSub = subreddit.getDataNode().get("user_is_subscriber").asText();
            boolean isSubSubreddit = false;
            if (isSub != null) {
                isSubSubreddit = isSub.compareTo("true") == 0 ? true : false;
            }

            if (isSubSubreddit) {
                btnSubscribe.setImageResource(R.drawable.ic_hide_grey);
                // The tag records which state the icon shows: 1 for subscribed and 0 for not
                // subscribed.
                btnSubscribe.setTag(1);

            } else {
                btnSubscribe.setImageResource(R.drawable.ic_control_point_grey);
                btnSubscribe.setTag(0);
            }

            // Entries with no url, or with url /r/all or /r/random, get no subscribe button; GONE
            // also frees its space.
            if (url.compareTo("") == 0 || url.compareTo("/r/all") == 0 || url.compareTo("/r/random") == 0) {
                btnSubscribe.setVisibility(View.GONE);
            } else {
                btnSubscribe.setVisibility(View.VISIBLE);

                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        GenericRedditOps.addRemoveSubreddit(activity, btnSubscribe, subreddit);
                    }
                });
            }
        } else {
            // Items that are not Subreddit objects get a fixed "more" label with no url or button.
            tvTitle.setText(R.string.more);
            tvURL.setVisibility(View.INVISIBLE);
            btnSubscribe.setVisibility(View.GONE);
        }

        return layout;
    }

    public void setListing(Listing<Subreddit> immutableList) {
        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();

        // Add some static stuff

        ObjectMapper mapper = new ObjectMapper();
        // All three assets share one try block, so an IOException stops the remaining static
        // entries. For example, if all.json fails, only the front page entry precedes the listing,
        // and the listing is still added.
        try {
            JsonNode frontpageNode = mapper.readTree(Defaults.getExistingInstance().readAsset("frontpage.json"));
            Subreddit fp = new Subreddit(frontpageNode);
            visibleItems.add(fp);
            allItems.add(fp);

            JsonNode allNode = mapper.readTree(Defaults.getExistingInstance().readAsset("all.json"));
            Subreddit all = new Subreddit(allNode);
            visibleItems.add(all);
            allItems.add(all);

            JsonNode randomNode = mapper.readTree(Defaults.getExistingInstance().readAsset("random.json"));
            Subreddit rnd = new Subreddit(randomNode);
            visibleItems.add(rnd);
            allItems.add(rnd);

        } catch (IOException e) {
            e.printStackTrace();
        }



        // Appended after the static entries, so those come first in both lists.
        visibleItems.addAll(immutableList);
        allItems.addAll(immutableList);
    }

    public void filter(CharSequence text) {
        if (visibleItems != null) {
            visibleItems.clear();

            if (text == null || text.equals(""))
                visibleItems.addAll(allItems);
            else {
                for (Thing thing : allItems) {
                    // The cast holds for every element because setListing puts only Subreddit
                    // objects into allItems.
                    Subreddit sub = (Subreddit) thing;
                    String url = "";
                    try {
                        url = sub.getDataNode().get("url").asText();
                    } catch (Exception e) {

                    }
                    // String.contains is case-sensitive. The title is tested only when the url
                    // misses, so no subreddit is added twice.
                    if (url.contains(text)) {
                        visibleItems.add(sub);
                    } else {
                        String title = "";
                        try {
                            title = sub.getDataNode().get("title").asText();
                        } catch (Exception e) {

                        }
                        if (title.contains(text)) {
                            visibleItems.add(sub);
                        }
                    }
                }
            }

            // Append the search entry.
            visibleItems.add(new SearchSubreddit(null));

            notifyDataSetChanged();
        }
    }
}
