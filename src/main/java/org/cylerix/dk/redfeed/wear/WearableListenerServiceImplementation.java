/*
 * Answers messages from a paired watch by their path. "redfeed/main" loads one page of the hot
 * feed and replies with compact JSON items kept under a byte budget. The "open" paths decode a
 * JSON item sent by the watch and either launch the splash screen with a detail, author or
 * subreddit target, or open a browser. One WearableClient is created lazily from the first
 * connected peer or message sender and reused for every reply. If the shared Defaults instance
 * does not exist yet, it is built and initialised on a background thread before the feed loads.
 */
package org.cylerix.dk.redfeed.wear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.SplashActivity;
import org.cylerix.dk.redfeed.WearableClient;
import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.data.WearMainResponse;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.shared.ByteCountingStream;
import org.cylerix.dk.redfeed.shared.Defaults;

/**
 * Handles messages from the watch: returns feed contents or opens the app or browser on the requested item.
 */
public class WearableListenerServiceImplementation extends WearableListenerService {

    /**
     * Reply channel, created once from whichever comes first: a peer connection or a message
     * source id. Later peers reuse this client, so every reply goes to the node it was built with.
     */
    WearableClient sender;

    public WearableListenerServiceImplementation() {
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);

        if(sender == null) {
            sender = new WearableClient(WearableListenerServiceImplementation.this, node.getId());
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        // loadFeed and the reply paths dereference sender, so it must exist before dispatch even
        // if no peer-connected callback has arrived.
        if(sender == null) {
            sender = new WearableClient(WearableListenerServiceImplementation.this, messageEvent.getSourceNodeId());
        }

        handleMessage(messageEvent);
    }

    /**
     * afterID is passed unchanged to fetchListing as the paging marker. The watch receives either
     * a "nonet" message or a "response" message carrying a JSON array.
     */
    private void loadFeed(String afterID) {
        //No network
        if(Defaults.isNetworkAvailable(getApplicationContext()) == false) {
            // The message has no payload; the path alone tells the watch that there is no network.
            sender.sendMessage("redfeed/main/nonet",null);
        } else {
            //Load feed via existing adapter
            final SharedPreferences prefsNew = getApplicationContext().getSharedPreferences("org.cylerix.contentdata" , Context.MODE_MULTI_PROCESS);
            Gson gson = new Gson();
            // The stored JSON maps an account-type ordinal to a list of selected subreddits. It is
            // used only when it exists and Defaults.useWearSelectedSubs() is true; otherwise
            // subString stays null and fetchListing receives null.
            String mapString = prefsNew.getString("weardataselectedsubs", null);
            String subString = null;

            if(mapString != null && Defaults.useWearSelectedSubs() == true) {
                Type kvpType = new TypeToken<HashMap<Integer, ArrayList<IdNameData>>>(){}.getType();
                HashMap<Integer, ArrayList<IdNameData>> map = gson.fromJson(mapString, kvpType);
                if(map != null) {
                    for(Map.Entry<Integer, ArrayList<IdNameData>> item : map.entrySet()) {
                        // Only the entry keyed by the REDDIT ordinal builds the path; entries for
                        // other account types are ignored.
                        if(item.getKey() == Defaults.ACCOUNTTYPE.REDDIT.ordinal()) {
                            ArrayList<IdNameData> subs = item.getValue();
                            StringBuilder sb = new StringBuilder();
                            // Builds a combined subreddit path. For example, names "/r/android/"
                            // and "pics" become "android" (the prefix is removed, then the
                            // trailing slash) and "pics", joined as "android+pics". Entries with a
                            // null name are skipped.
                            for(int i = 0; i < subs.size(); i++) {
                                IdNameData sub = subs.get(i);
                                String subName = sub.name;
                                if(sub.name != null) {
                                    if(sub.name.startsWith("/r/")) {
                                        subName = subName.substring(3);
                                    }
                                    if(sub.name.endsWith("/") && subName.length() > 1) {
                                        subName = subName.substring(0, subName.length() - 1);
                                    }
                                    sb.append(subName);
                                    if(i != subs.size() - 1) {
                                        sb.append("+");
                                    }
                                }
                            }
                            // An empty list still yields the bare "/r/".
                            subString = "/r/" + sb.toString();
                        }
                    }
                }
            }

            // The callback receives the listing in params[2]; when it is null, nothing is sent to
            // the watch.
            MainFeedAdapter.fetchListing(subString, MainActivity.SUBREDDIT.HOT, afterID, null, new IGenericOnComplete() {
                @Override
                public void onCompleteParam(Object... params) {
                    Object response = params[2];
                    if (response != null) {
                        Gson gson = new Gson();
                        Listing<PublicContribution> currentList = (Listing<PublicContribution>) response;
                        ArrayList<WearMainResponse> data = new ArrayList<>();
                        int byteCount = 0;
                        // Only Submission items are sent. Each one is reduced to full name (I),
                        // title (T), author (A), subreddit (S) and the selftext_html field (D).
                        for (PublicContribution item : currentList) {
                            if (item instanceof Submission) {
                                Submission currentItem = (Submission) item;
                                WearMainResponse wearResponse = new WearMainResponse();
                                wearResponse.setI(currentItem.getFullName());
                                wearResponse.setT(currentItem.getTitle());
                                wearResponse.setA(currentItem.getAuthor());
                                wearResponse.setS(currentItem.getSubredditName());
                                wearResponse.setD(currentItem.getDataNode().get("selftext_html").asText());

                                String thumbUrl = currentItem.getThumbnail();
                                // When a media provider recognises the post, its small or large
                                // thumbnail replaces the plain thumbnail URL. The choice follows
                                // the widget's small-thumb preference.
                                MediaProvider mediaProvider = MediaProvider.GetMediaProvider(getApplicationContext(), currentItem);
                                if(mediaProvider != null) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    boolean useSmallThumb = prefs.getBoolean("today_widget_settings_content_small_thumb_mode", false);
                                    if (useSmallThumb == true) {
                                        thumbUrl = mediaProvider.getThumbSmall();
                                    } else {
                                        thumbUrl = mediaProvider.getThumbLarge();
                                    }
                                }

                                wearResponse.setR(thumbUrl);

                                // Each item's UTF-8 JSON size is measured by writing it through a
                                // fresh byte-counting stream. The loop stops at the first item
                                // that would bring the running total to 99990 or more. For
                                // example, with 99000 bytes counted, a 1200-byte item gives
                                // 100200, so it and all later items are dropped. An IOException
                                // skips only the current item.
                                ByteCountingStream stream = new ByteCountingStream();
                                try {
                                    OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                                    String json = gson.toJson(wearResponse);
                                    writer.write(json);
                                    writer.flush();
                                    int len = stream.getByteCount();
                                    if(byteCount + len >= 99990) {
                                        break;
                                    }
                                    byteCount += len;
                                    data.add(wearResponse);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The list is sent even when it is empty, for example when the first item
                        // alone exceeds the budget.
                        sender.sendMessage("redfeed/main/response", gson.toJson(data).getBytes(Charset.forName("UTF-8")));
                    }
                }
            });
        }
    }

    /**
     * Dispatches on the exact message path; any other path is ignored. Payloads are decoded as
     * UTF-8 strings.
     */
    public void handleMessage(MessageEvent event) {
        if (event.getPath().equals("redfeed/main")) {
            String afterID = null;
            if(event.getData() != null) {
                afterID = new String(event.getData(), Charset.forName("UTF-8"));
            }

            // When no Defaults instance exists, it is created, initialised and given the login
            // check on a new thread, in that order, before loadFeed runs. Otherwise the feed loads
            // on the calling thread.
            if(Defaults.getExistingInstance() == null) {
                final String finalAfterID = afterID;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Defaults.getInstance(getApplicationContext());
                        Defaults.getExistingInstance().initData();
                        Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT);
                        loadFeed(finalAfterID);
                    }
                }).start();
            } else {
                loadFeed(afterID);
            }
        } else if(event.getPath().equals("redfeed/main/opendetail")) {
            String item = null;
            if(event.getData() != null) {
                item = new String(event.getData(), Charset.forName("UTF-8"));
            }

            if(item != null) {
                Gson gson = new Gson();
                WearMainResponse response = gson.fromJson(item, WearMainResponse.class);
                if(response != null) {
                    String permalink = "/r/" + response.getS() + "/comments/" + response.getI().substring(3);//Remove t3_
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("toDetail", permalink + "\u00a8\u00a8" + response.getR());
                    startActivity(intent);
                }
            }
        } else if(event.getPath().equals("redfeed/main/openauthor")) {
            String item = null;
            if(event.getData() != null) {
                item = new String(event.getData(), Charset.forName("UTF-8"));
            }

            if(item != null) {
                Gson gson = new Gson();
                WearMainResponse response = gson.fromJson(item, WearMainResponse.class);
                if(response != null) {
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("toAuthor", response.getA());
                    startActivity(intent);
                }
            }
        } else if(event.getPath().equals("redfeed/main/opensubreddit")) {
            String item = null;
            if(event.getData() != null) {
                item = new String(event.getData(), Charset.forName("UTF-8"));
            }

            if(item != null) {
                Gson gson = new Gson();
                WearMainResponse response = gson.fromJson(item, WearMainResponse.class);
                if(response != null) {
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The subreddit name arrives without its prefix, so "/r/" is added here.
                    intent.putExtra("toSub", "/r/" + response.getS());
                    startActivity(intent);
                }
            }
        } else if(event.getPath().equals("redfeed/main/openbrowser")) {
            String item = null;
            if(event.getData() != null) {
                item = new String(event.getData(), Charset.forName("UTF-8"));
            }

            if(item != null) {
                Gson gson = new Gson();
                WearMainResponse response = gson.fromJson(item, WearMainResponse.class);
                if(response != null) {
                    Uri uri;
                    // With no image URL, the browser opens the post's permalink on reddit.com;
                    // otherwise it opens the R value directly, which is the thumbnail URL chosen
                    // in loadFeed.
                    if(response.getR() == null || response.getR().equals("")) {
                        String permalink = "/r/" + response.getS() + "/comments/" + response.getI().substring(3);//Remove t3_
                        uri  = Uri.parse("https://www.reddit.com" + permalink);
                    } else {
                        uri = Uri.parse(response.getR());
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }
            }
        }
    }
}
