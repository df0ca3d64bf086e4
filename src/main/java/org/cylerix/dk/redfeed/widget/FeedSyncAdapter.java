/*
 * Downloads one page of submissions as JSON, turns each into a CommonData row and stores the
 * merged list as JSON under "newsdata" in the "org.cylerix.contentdata" preferences, which
 * TodayWidgetViewsFactory reads back. A sync runs from onPerformSync to syncAll, which picks the
 * subreddit filter from stored preferences, and then to fetchFeed, which builds the URL, parses
 * the listing, merges the result with the stored rows and broadcasts a widget update. Every write
 * ends the stored list with a marker row whose id is null. A later page replaces that marker
 * rather than adding a second one.
 */
package org.cylerix.dk.redfeed.widget;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.http.UserAgent;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.helpers.HttpHelper;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;

public class FeedSyncAdapter extends AbstractThreadedSyncAdapter {

    ContentResolver contentResolver;

    public FeedSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        contentResolver = context.getContentResolver();
    }

    public FeedSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
    {
        super(context, autoInitialize, allowParallelSyncs);
        contentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        // The extra is passed on as the "after" cursor of the listing request. When it is absent,
        // the fetch starts from the first page and replaces the stored list.
        String fullname = extras.getString("today_widget_bundle_extra");

        FeedSyncAdapter.syncAll(getContext(),fullname);

    }


    public static void fetchFeed(Context context, Gson gson, SharedPreferences prefs, ArrayList<IdNameData> lstFilterSubs, String after)
    {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TodayWidget.class));

        // Nothing is fetched unless at least one TodayWidget instance exists. The ids found here
        // are also the targets of the final update broadcast.
        if (ids.length == 0)
            return;

        StringBuilder builder = new StringBuilder();

        // Only the pro build applies the filter. Each name is reduced to its bare form and the
        // names are joined with "+", so "/r/pics/" and "/r/aww" give "pics+aww".
        if (Defaults.isPro()) {
            for (int i=0;i<lstFilterSubs.size();i++) {

                IdNameData item = lstFilterSubs.get(i);
                String name = item.name;

                if (item.name != null)
                {
                    if (item.name.startsWith("/r/"))
                        name = name.substring(3);

                    // The trailing-slash test looks at the raw name, while the length check
                    // applies to the stripped one, so a lone "/" is kept as it is.
                    if (item.name.endsWith("/") && name.length() > 1)
                        name = name.substring(0, name.length()-1);

                    builder.append(name);

                    if (i != lstFilterSubs.size()-1)
                        builder.append("+");

                }
            }
        }

        String root;

        // With no filter, or outside the pro build, the front-page listing is requested. Otherwise
        // the joined names form one combined subreddit path.
        if (lstFilterSubs.size() == 0 || !Defaults.isPro())
            root = RedditAnonClient.BASE_URL + ".json";
        else
            root = RedditAnonClient.BASE_URL + "r/" + builder.toString() + ".json";

        String suffix = "";
        // A null cursor asks for the first page. Otherwise "?after=" plus the cursor selects the
        // page that follows it.
        if (after != null)
            suffix = "?after=" +after;


        UserAgent agent = UserAgent.of("android", "org.cylerix.dk.redfeed", "Unknown", "example_user");
        HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("User-Agent", agent.toString());

        String out = HttpHelper.getText(context, root, "", suffix, false, headerMap);


        JsonNode tree;
        try {

            tree = JrawUtils.fromString(String.valueOf(out));


            // The listing sits under the "data" node of the response. Any parse failure drops into
            // the outer catch before anything is written, so the stored feed and the widgets stay
            // as they were.
            Listing<Submission> items = new Listing<Submission>(tree.get("data"), Submission.class);

            List<CommonData> lstResult = new ArrayList();

            for (Submission sub : items) {

                MediaProvider mediaProvider = MediaProvider.GetMediaProvider(context,sub);

                final CommonData data = new CommonData();

                data.id = sub.getFullName();
                data.type = Defaults.ACCOUNTTYPE.REDDIT.ordinal();
                data.title = sub.getTitle();
                data.author = sub.getAuthor();
                data.link = sub.getPermalink();
                // Creation time is stored as epoch milliseconds in text form.
                data.date = String.valueOf(sub.getCreatedUtc().getTime());
                data.summary = "/r/" + sub.getSubredditName();
                data.content = "";

                // With no media provider, the submission's own thumbnail URL is kept. A positive
                // resourceThumb is a drawable id placed in reserved1 with no URL. Otherwise the
                // small or large provider thumbnail is used, according to the widget setting. The
                // exception is NSFW posts when NSFW fetching is off: they get the nsfw drawable
                // instead.
                if (mediaProvider != null) {

                    if (mediaProvider.resourceThumb > 0)
                    {
                        data.image = null;
                        data.reserved1 = mediaProvider.resourceThumb;
                    }
                    else
                    {

                        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean small = prf.getBoolean("today_widget_settings_content_small_thumb_mode_widget", false);

                        if (sub.isNsfw()) {

                            boolean checkNsfw = prf.getBoolean("today_widget_settings_content_fetch_nsfw", false);

                            if (checkNsfw) {
                                if (small)
                                    data.image = mediaProvider.getThumbSmall();
                                else
                                    data.image = mediaProvider.getThumbLarge();
                            } else {
                                data.image = null;
                                data.reserved1 = R.drawable.nsfw;

                            }
                        } else {
                            if (small)
                                data.image = mediaProvider.getThumbSmall();
                            else
                                data.image = mediaProvider.getThumbLarge();

                        }
                    }
                }
                else
                {
                    data.image = sub.getThumbnail();
                }

                lstResult.add(data);
            }

            // This trailing row, with a null id and type -1, is the marker that the views factory
            // turns into its "more" button.
            CommonData next = new CommonData();
            next.id =  null;
            next.type =  -1;
            lstResult.add(next);

            //Convert to json and update shared preferences
            List<CommonData> dataMerge = new ArrayList<CommonData>();

            try {

                // An empty stored string yields null from Gson, which is replaced below. A
                // malformed string throws and leaves the list empty.
                dataMerge = gson.fromJson(prefs.getString("newsdata",""), new TypeToken<List<CommonData>>(){}.getType());

            }
            catch (Exception e)
            {
                dataMerge.clear();

            }

            //We had nothing in store, so make sure something is created.
            if (dataMerge == null)
                dataMerge = new ArrayList<CommonData>();

            // A first-page fetch replaces everything. A later page first drops the last stored
            // row, which is the marker from the previous write, so the new rows follow the old
            // ones and only one marker remains at the end.
            if (after == null) {
                //Clear the store
                dataMerge.clear();
            }
            else
            {
                //Remove the previous more button
                dataMerge.remove(dataMerge.size()-1);
            }

            SharedPreferences.Editor editor = prefs.edit();



            dataMerge.addAll(lstResult);


            editor.putString("newsdata", gson.toJson(dataMerge));
            editor.putString("newsdataupdatetime", String.valueOf(new Date().getTime()));
            // commit writes synchronously, so the rows are stored before the broadcast below asks
            // the widgets to redraw.
            editor.commit();


            // The broadcast targets only the TodayWidget ids found at the start of the fetch.
            Intent updateIntent = new Intent(context, TodayWidget.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updateIntent);

        }
        catch (Exception e)
        {

        }


    }


    public static void syncAll(Context context, String fullname)
    {

        // This is the same preference file and the same keys that the views factory reads.
        // MODE_MULTI_PROCESS makes the file reload when another process has changed it.
        SharedPreferences prefs = context.getSharedPreferences(
                "org.cylerix.contentdata",
                Context.MODE_MULTI_PROCESS);

        Gson gson = new Gson();

        ArrayList<IdNameData> lstFilterSubs = new ArrayList<IdNameData>();

        String subs = prefs.getString("newsdataselectedsubs",null);

        // Without a stored selection, an empty filter list is passed, which makes fetchFeed load
        // the front page.
        if (subs == null)
        {
            //Use default
            FeedSyncAdapter.fetchFeed(context, gson, prefs, lstFilterSubs, fullname);
        }
        else
        {
            // The selection maps an account type ordinal to its chosen subreddits. Only the Reddit
            // entry triggers a fetch, and a null result fetches nothing.
            HashMap<Integer,ArrayList<IdNameData>> selected = gson.fromJson(subs, new TypeToken<HashMap<Integer, ArrayList<IdNameData>>>(){}.getType());
            if (selected != null) {
                Iterator<Map.Entry<Integer, ArrayList<IdNameData>>> it = selected.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, ArrayList<IdNameData>> pairs = it.next();

                    if (pairs.getKey() == Defaults.ACCOUNTTYPE.REDDIT.ordinal()) {
                        FeedSyncAdapter.fetchFeed(context, gson, prefs, pairs.getValue(), fullname);
                    }
                }
            }
        }
    }


}
