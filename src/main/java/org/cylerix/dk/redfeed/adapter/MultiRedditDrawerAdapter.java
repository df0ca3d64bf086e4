/*
 * Drives a drawer list of multireddits from two lists holding the same objects: allMultis as the
 * source and visibleMultis as what is shown. filter rebuilds visibleMultis by substring of the
 * display name. getView shows each multi's full name and, for editable multis, a delete button.
 * The delete removes the multi on the server in the background, then drops it from both lists and
 * refreshes on the main thread. addMultis and clear change both lists without notifying, so the
 * caller refreshes the list.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.dean.jraw.RedditClient;
import net.dean.jraw.managers.MultiRedditManager;
import net.dean.jraw.models.MultiReddit;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

public class MultiRedditDrawerAdapter extends BaseAdapter {

    private final Context context;

    public MultiRedditDrawerAdapter(Context context) {
        this.context = context;
    }

    /**
     * What getCount, getItem and getView index. It is all of allMultis or the subset from the last
     * filter call.
     */
    ArrayList<MultiReddit> visibleMultis = new ArrayList<>();
    /**
     * Source for filter. addMultis appends to both lists, so adding the same multi twice lists it
     * twice.
     */
    ArrayList<MultiReddit> allMultis = new ArrayList<>();

    public int getCount() {

        if(visibleMultis != null)
            return visibleMultis.size();
        else {
            return 0;
        }
    }

    public Object getItem(int position) {

        if(visibleMultis != null)
            return visibleMultis.get(position);
        return null;
    }

    public long getItemId(int position) {

        if(visibleMultis != null)
            return position;
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View layout = convertView;

        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.cell_drawer_multis_right, parent, false);
        }

        // The position indexes the visible list, which a filter may have narrowed.
        final MultiReddit multi = visibleMultis.get(position);

        // Generate view...

        TextView tvTitle = (TextView) layout.findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title);
        final ImageButton ibDelete = (ImageButton) layout.findViewById(R.id.cell_drawer_multis_right_ib_delete);

        tvTitle.setText(multi.getFullName());

        // if we can edit maybe show the button.
        if(multi.canEdit()) {
            ibDelete.setVisibility(View.VISIBLE);
            ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The server delete runs in the background; once it returns, the row is removed
                    // from the local lists on the main thread.
                    Defaults.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                            MultiRedditManager mrManager = new MultiRedditManager(reddit);
                            mrManager.delete(multi.getFullName());
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeMulti(multi);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            });
            ibDelete.setEnabled(true);
        }
        else {
            ibDelete.setVisibility(View.INVISIBLE);
            ibDelete.setEnabled(false);
        }

        return layout;
    }

    public void addMultis(ArrayList<MultiReddit> immutableList) {
        visibleMultis.addAll(immutableList);
        allMultis.addAll(immutableList);
    }

    public void filter(CharSequence text) {
        if(visibleMultis != null) {

            // scan all array with contains
            visibleMultis.clear();

            // Null or empty text restores the full list in its original order.
            if(text == null || text.equals(""))
                visibleMultis.addAll(allMultis);
            else {
                for(MultiReddit multi : allMultis) {
                    // Defaults to "" when the display name cannot be read, which excludes that
                    // multi from any non-empty search. String.contains is case-sensitive, so "pic"
                    // matches "pictures" but not "Pictures".
                    String displayName = "";
                    try {
                        displayName = multi.getDisplayName();
                    }
                    catch(Exception e) {

                    }
                    if(displayName.contains(text)) {
                        visibleMultis.add(multi);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Empties both lists without notifying observers.
     */
    public void clear() {
        visibleMultis.clear();
        allMultis.clear();
    }

    /**
     * Each list is searched separately, because a filtered visible list can hold the multi at a
     * different index than the full list, or not at all. Matching is by full name, not by identity.
     * A list without the multi is left as it is.
     */
    public void removeMulti(MultiReddit multi) {
        int i = 0;
        for(MultiReddit m : visibleMultis) {
            if(m.getFullName().compareTo(multi.getFullName()) == 0)
                break;
            i++;
        }
        // i reaches the list size only when no full name matched. For example, a match at index 2
        // breaks with i = 2 and removes that element.
        if (i < visibleMultis.size())
            visibleMultis.remove(i);
        int j = 0;
        for(MultiReddit m : allMultis) {
            if(m.getFullName().compareTo(multi.getFullName()) == 0)
                break;
            j++;
        }
        if (j < allMultis.size())
            allMultis.remove(j);
    }
}
