/*
 * Drives the drawer list of subreddits inside the currently selected multireddit. filter narrows
 * visibleSubs by substring of each subreddit's url or title. A row's delete button sends a DELETE
 * for that subreddit under the authenticated user's multi path, as a named background task. On
 * success it removes the subreddit from the cached MultiReddit JSON held by the multireddit drawer
 * adapter. Then, on the main thread, it removes the subreddit from this adapter's lists,
 * refreshes, and reselects the multi in the fragment. setCurrentMulti must run before any row is
 * drawn, since getView calls currentMulti.canEdit().
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.MultiReddit;
import net.dean.jraw.models.MultiSubreddit;

import org.cylerix.dk.redfeed.DrawerFragmentMultis;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

public class MultiSubredditDrawerAdapter extends BaseAdapter {

    private final MainActivity activity;

    public MultiSubredditDrawerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Both lists stay null until setSubreddits. getCount and getItem treat null as empty, but
     * addSubreddit and the delete path expect the lists to be set.
     */
    ArrayList<MultiSubreddit> visibleSubs = null;
    ArrayList<MultiSubreddit> allSubs = null;

    /**
     * Read when a delete task runs rather than when the row was bound, so it names whichever multi
     * is current at that moment.
     */
    private MultiReddit currentMulti;

    public int getCount() {
        if(visibleSubs != null)
            return visibleSubs.size();
        else {
            return 0;
        }
    }

    public Object getItem(int position) {
        if(visibleSubs != null)
            return visibleSubs.get(position);
        return null;
    }

    public long getItemId(int position) {
        if(visibleSubs != null)
            return position;
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View layout = convertView;

        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.cell_drawer_multis_right, parent, false);
        }

        final MultiSubreddit sub = visibleSubs.get(position);

        // Generate view...

        TextView tvTitle = (TextView) layout.findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title);
        final ImageButton ibDelete = (ImageButton) layout.findViewById(R.id.cell_drawer_multis_right_ib_delete);

        tvTitle.setText("/r/" + sub.getDisplayName());

        // if we can edit maybe show the button.
        if(!currentMulti.canEdit())
            ibDelete.setVisibility(View.INVISIBLE);
        else
            ibDelete.setVisibility(View.VISIBLE);

                ibDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The task name combines a fixed prefix with the hash of the subreddit
                        // name. A repeated tap while that subreddit's delete is still running
                        // therefore starts nothing, and two names with equal hashes also block
                        // each other.
                        if (!Defaults.isThreadAlive("DrawerMultiSubredditAdapterDelete" + sub.getDisplayName().hashCode())) {
                            Defaults.runWithTimeout("DrawerMultiSubredditAdapterDelete" + sub.getDisplayName().hashCode(), new Runnable() {
                                @Override
                                public void run() {
                                    RedditClient reddit = Defaults.getExistingInstance().getUserClient();
                                    // The endpoint's placeholders are filled with the multipath
                                    // user/<authenticated user>/m/<multi display name> and the
                                    // subreddit's display name.
                                    HttpRequest req = reddit.request().endpoint(Endpoints.MULTI_MULTIPATH_R_SRNAME_DELETE, "user/"+reddit.getAuthenticatedUser() +
                                            "/m/" + currentMulti.getDisplayName(), sub.getDisplayName()).delete().build();
                                    RestResponse response = reddit.execute(req);
                                    // On an error response nothing is changed locally and the row
                                    // stays.
                                    if (!response.hasErrors()) {
                                        final DrawerFragmentMultis fragment = activity.getDrawerFragmentMultis();

                                        MultiRedditDrawerAdapter adapter = fragment.getAdapter();
                                        // update the list, go though all the multi reddits

                                        List<MultiSubreddit> multiSubreddits = null;

                                        // Only the multis now visible in that adapter are
                                        // searched, matching by display name. The subreddit's
                                        // index in getSubreddits is then removed from the raw
                                        // "subreddits" JSON array, so the two are taken to share
                                        // one order. Later reads of that MultiReddit then no
                                        // longer include the subreddit.
                                        for(int i = 0; i < adapter.visibleMultis.size(); i++) {
                                            MultiReddit mr = adapter.visibleMultis.get(i);
                                            if(mr.getDisplayName().compareTo(currentMulti.getDisplayName()) == 0) {
                                                multiSubreddits = mr.getSubreddits();
                                                for(int j = 0; j < multiSubreddits.size(); j++) {
                                                    MultiSubreddit s = multiSubreddits.get(j);
                                                    if(s.getDisplayName().compareTo(sub.getDisplayName()) == 0) {
                                                        ArrayNode subredditsNode = (ArrayNode)mr.getDataNode().get("subreddits");
                                                        subredditsNode.remove(j);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // Removal uses equals on the captured MultiSubreddit
                                        // object. selectMulti then reloads the fragment's view of
                                        // the same multi.
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                visibleSubs.remove(sub);
                                                allSubs.remove(sub);
                                                notifyDataSetChanged();
                                                fragment.selectMulti(currentMulti);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
        });

        return layout;
    }

    /**
     * Replaces both lists with fresh copies of the given list, without notifying observers.
     */
    public void setSubreddits(List<MultiSubreddit> list) {
        visibleSubs = new ArrayList<>();
        allSubs = new ArrayList<>();
        visibleSubs.addAll(list);
        allSubs.addAll(list);
    }

    public void filter(CharSequence text) {
        if(visibleSubs != null) {
            // scan all array with contains
            visibleSubs.clear();

            if(text == null || text.equals(""))
                visibleSubs.addAll(allSubs);
            else {
                for(MultiSubreddit sub : allSubs) {
                    // A missing field makes the lookup throw and leaves "", which matches no
                    // non-empty text. The title is checked only when the url does not match, so
                    // each subreddit is added at most once.
                    String url = "";
                    try {
                        url = sub.getDataNode().get("url").asText();
                    }
                    catch(Exception e) {

                    }
                    if(url.contains(text)) {
                        visibleSubs.add(sub);
                    }
                    else {
                        String title = "";
                        try {
                            title = sub.getDataNode().get("title").asText();
                        }
                        catch(Exception e) {

                        }
                        if(title.contains(text)) {
                            visibleSubs.add(sub);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setCurrentMulti(MultiReddit multi) {
        currentMulti = multi;
    }

    /**
     * Appends to both lists without notifying; setSubreddits must have run first.
     */
    public void addSubreddit(MultiSubreddit multiSub) {

        visibleSubs.add(multiSub);
        allSubs.add(multiSub);
    }

    public void removeMulti(MultiReddit multi) {
        visibleSubs.remove(multi);
        allSubs.remove(multi);
    }
}
