/*
 * Pages through posts one per screen, starting from a JSON list of CommonData in the EXTRA_VALS
 * extra. When the pager asks for the last item, it fetches the next listing page. Each page is an
 * InfiniteViewPagerFragment built from that item's JSON, and the fragments read the pager's
 * current item through the static getInstance. toCommonDataList turns fetched contributions into
 * CommonData and keeps only submissions whose media can be shown. When Defaults.isPro() is false,
 * a StartAppAd is loaded and shown at fixed positions, and paging is disabled until the ad
 * displays or fails to.
 */
package org.cylerix.dk.redfeed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.adapter.MainFeedAdapter;
import org.cylerix.dk.redfeed.customwidget.DisableViewPager;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.IGenericOnComplete;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.data.mediaprovider.Youtube;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

public class InfiniteViewPagerActivity extends BaseActivity {
    private Toolbar pagerToolbar;
    private DisableViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Intent extra keys. EXTRA_VALS holds the JSON list, EXTRA_SUBREDDIT holds the subreddit name
     * (null gives the front page title), and EXTRA_SORT holds a MainActivity.SUBREDDIT value that
     * defaults to HOT.
     */
    public static String EXTRA_VALS = "vals";
    public static String EXTRA_SUBREDDIT = "subreddit";
    public static String EXTRA_SORT = "sort";
    /**
     * Grows as pages are fetched. getCount reads its size, so every addAll must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<CommonData> items;
    private FrameLayout loadingFrame;
    /**
     * Set in onCreate to the most recently created instance and read by InfiniteViewPagerFragment.
     * It is never cleared here.
     */
    private static InfiniteViewPagerActivity instance;
    private InterstitialAd interstitialAd;
    private StartAppAd startAppAd;

    public static InfiniteViewPagerActivity getInstance(){
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_infinite_view_pager);

        pagerToolbar = (Toolbar) findViewById(R.id.toolbar);
        pagerToolbar.setNavigationIcon(R.drawable.ic_up);
        if(pagerToolbar.getNavigationIcon()!=null)
            pagerToolbar.getNavigationIcon().setColorFilter(Defaults.getThemeColor(InfiniteViewPagerActivity.this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(pagerToolbar);
        pagerToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfiniteViewPagerActivity.this.finish();
            }
        });

        if (getIntent() == null)
            finish();
        if (getIntent().getExtras() == null)
            finish();
        final String vals = getIntent().getExtras().getString(EXTRA_VALS, null);
        if (vals == null)
            finish();
        final String subreddit = getIntent().getExtras().getString(EXTRA_SUBREDDIT, null);
        MainActivity.SUBREDDIT sortT = (MainActivity.SUBREDDIT)getIntent().getExtras().getSerializable(EXTRA_SORT);
        if (sortT == null)
            sortT = MainActivity.SUBREDDIT.HOT;
        final MainActivity.SUBREDDIT sort = sortT;

        // After 500 ms, the toolbar title is set to the subreddit plus ":" plus the sort's
        // getTitle. The front page string is used when the subreddit is null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String title = subreddit;
                if(title==null)
                    title = InfiniteViewPagerActivity.this.getResources().getString(R.string.reddit_front_page);
                pagerToolbar.setTitle(title + ":" + sort.getTitle());
            }
        }, 500);

        // The TypeToken keeps the element type, so Gson builds CommonData objects rather than
        // generic maps.
        items = new Gson().fromJson(vals, new TypeToken<ArrayList<CommonData>>(){}.getType());
        loadingFrame = (FrameLayout) findViewById(R.id.small_loading_frame);

        if (!Defaults.isPro()) {
            startAppAd = new StartAppAd(this);
            loadStartAppAd();
        }

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Fragment getItem(int position) {
                Gson gson = new Gson();
                CommonData data = items.get(position);
                String item = gson.toJson(data);
                // Ads fire at position 10 and then at every multiple of 15 above 15, that is 30,
                // 45, 60 and so on; 0 and 15 are excluded. FragmentPagerAdapter calls getItem only
                // when it first builds a page's fragment, so revisiting a page does not show the
                // ad again.
                if (!Defaults.isPro() && ((position!=0 && position==10) || (position > 15 && (position%15)==0))) {
                    // Paging stays off until the ad either displays or fails to, so the user
                    // cannot swipe past it. loadStartAppAd then prepares the next ad.
                    viewPager.setPagingEnabled(false);
                    startAppAd.showAd(new AdDisplayListener() {
                        @Override
                        public void adHidden(Ad ad) {
                        }

                        @Override
                        public void adDisplayed(Ad ad) {
                            viewPager.setPagingEnabled(true);
                        }

                        @Override
                        public void adClicked(Ad ad) {
                        }

                        @Override
                        public void adNotDisplayed(Ad ad) {
                            viewPager.setPagingEnabled(true);
                        }
                    });

                    loadStartAppAd();
                }

                // Reaching the last item fetches the page that follows its id. The callback's
                // third parameter is the listing or null, and the loading frame is hidden in both
                // cases.
                if (position >= items.size() - 1) {
                    MainFeedAdapter.fetchListing(subreddit, sort, data.id, loadingFrame, new IGenericOnComplete() {
                        @Override
                        public void onCompleteParam(Object... params) {
                            Object res = params[2];
                            if (res != null) {
                                Listing<PublicContribution> listing = (Listing<PublicContribution>) res;
                                items.addAll(toCommonDataList(InfiniteViewPagerActivity.this, listing));
                                pagerAdapter.notifyDataSetChanged();
                            }
                            loadingFrame.setVisibility(View.GONE);
                        }
                    });
                }
                return InfiniteViewPagerFragment.newInstance(item, position);
            }
        };

        viewPager = (DisableViewPager) findViewById(R.id.activity_infinite_view_pager_pager);
        viewPager.setAdapter(pagerAdapter);
    }


    FragmentPagerAdapter getPagerAdapter(){return pagerAdapter;}
    DisableViewPager getViewPager(){return viewPager;}

    /**
     * Filters contributions into pager items. Non-submissions and providers with a nonzero
     * resourceThumb are skipped. Youtube items pass. Other items pass when they open internally on
     * a non-self domain, unless the visual-media-only preference is set. Everything else passes
     * only if its URL extension is gifv or maps to an image or video MIME type.
     */
    public static ArrayList<CommonData> toCommonDataList(Context c, List<PublicContribution> list) {
        CommonData cd;
        MediaProvider mp ;
        boolean displayable;
        String extension, mimeType;
        Gson g = new Gson();
        ArrayList<CommonData> items = new ArrayList<>();
        for(PublicContribution v : list)
        {
            if(!(v instanceof Submission)) {
                continue;
            }

            Submission s = (Submission)v;
            mp = MediaProvider.GetMediaProvider(c, s);
            if(mp.resourceThumb!=0)
                continue;

            displayable = (mp instanceof Youtube);
            if(!displayable) {
                // The preference is read again for every submission. When it is set, only Youtube
                // items and URLs with a recognized media extension remain.
                boolean onlyGallery = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("today_widget_settings_content_slideshow_only_visual_media", false);
                if(!onlyGallery) {
                    if (mp.openInternal && s.getDomain() != null && !s.getDomain().startsWith("self"))
                        displayable = true;
                }
            }
            if(!displayable) {
                //Check url for gif or supported image
                extension = mp.url;
                // The extension is the text after the last dot. With no dot, lastIndexOf gives -1
                // and the whole URL is used. For example, pic.JPG gives jpg, which maps to
                // image/jpeg and passes, while a URL ending in a dot gives an empty extension and
                // is skipped.
                extension = extension.substring(extension.lastIndexOf('.') + 1);
                extension = extension.toLowerCase();
                if (extension.length() == 0) {
                    continue;
                }
                // svg is rejected by name even though its MIME type contains "image". gifv is
                // accepted by name without a MIME lookup.
                if (extension.equals("svg")) {
                    continue;
                } else if (extension.equals("gifv")) {
                    displayable = true;
                } else {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if(mimeType==null)
                        continue;
                    if (mimeType.contains("image") || mimeType.contains("video"))
                        displayable = true;
                }
            }

            if(displayable)
            {
                cd = new CommonData();
                cd.title = s.getTitle() ;
                cd.author = s.getAuthor();
                cd.link = s.getPermalink();
                // getFullName supplies the id that getItem later passes to fetchListing to fetch
                // the following page.
                cd.id = s.getFullName();
                // The provider is stored as JSON in reserved2, and InfiniteViewPagerFragment
                // decodes it back into a MediaProvider.
                cd.reserved2 = g.toJson(mp);
                items.add(cd);
            }
        }

        return items;
    }

    private void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        interstitialAd.loadAd(adRequest);
    }

    private void loadStartAppAd() {
        startAppAd.loadAd();
    }
}
