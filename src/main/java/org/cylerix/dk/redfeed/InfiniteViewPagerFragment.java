/*
 * Shows one pager item: its title, which opens the post's detail view when tapped, and a child
 * WebViewFragment that displays the item's media. The item arrives as JSON in the arguments, with
 * the media provider nested inside it as JSON. Content is shown at once only for the pager's
 * current page. Other pages show it when they become visible. The child is paused when its page is
 * hidden and is removed along with the view.
 */
package org.cylerix.dk.redfeed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.RunnableDelayHandler;

public class InfiniteViewPagerFragment extends BaseFragment {

    private int position;
    private CommonData data;
    private WebViewFragment webFragment;
    private TextView titleView;
    /**
     * True once showContent has run for the current view. onDestroyView resets it so that a
     * recreated view shows its content again. While it is true, a repeated visible hint only
     * resumes the child.
     */
    private  boolean loaded = false;
    private RunnableDelayHandler retryTask;
    private LinearLayout contentLayout;

    public static InfiniteViewPagerFragment newInstance(String data, int position) {
        InfiniteViewPagerFragment fragment = new InfiniteViewPagerFragment();
        Bundle bdl = new Bundle();
        bdl.putString("val", data);
        bdl.putInt("pos", position);
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tData = getArguments().getString("val", null);
        // Defaults to -1 when the argument is missing, which never equals a pager position.
        position = getArguments().getInt("pos", -1);
        data = new Gson().fromJson(tData, CommonData.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_infinite_pager, container, false);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.fragment_infinite_pager_ll_content);

        titleView = (TextView)rootView.findViewById(R.id.fragment_infinite_pager_tv_title);
        titleView.setText(data.title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericRedditOps.openDetail(activity, data.link, data.link, data.id, null, null);
            }
        });

        MediaProvider mp = new Gson().fromJson(data.reserved2, MediaProvider.class);
        // The child is looked up by its container id rather than added here. When it is absent, no
        // content is loaded for this view.
        webFragment = (WebViewFragment) getChildFragmentManager().findFragmentById(R.id.fragment_infinite_pager_content_container);
        if(webFragment!=null) {
            webFragment.updateArguments(mp, data.link, data.id, true, null);
            // Show content right away only for the page currently on screen
            if(InfiniteViewPagerActivity.getInstance().getViewPager().getCurrentItem()==position){
                webFragment.showContent();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WebViewFragment fragment = (WebViewFragment) getChildFragmentManager().findFragmentById(R.id.fragment_infinite_pager_content_container);
        if (fragment != null) {
            // The child is paused before removal. commitAllowingStateLoss lets the removal go
            // through even after the state has been saved.
            fragment.onPause();
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        loaded = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // If the hint arrives before onCreateView has found the child, webFragment is null and
        // nothing happens. onCreateView then checks the current item instead.
        super.setUserVisibleHint(isVisibleToUser);

        if(webFragment!=null) {
            if (isVisibleToUser) {
                if(getView()==null) {
                    // Retry until the view exists, then show the content once
                    retryTask = new RunnableDelayHandler(new Runnable() {
                        @Override
                        public void run() {
                            // Polls every 100 ms. The loaded check means that several hints
                            // received before the view existed still show the content only once.
                            if (getView() == null)
                                retryTask.postWithDelay(100);
                            else {
                                if(!loaded) {
                                    loaded = true;
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webFragment.showContent();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    retryTask.postWithDelay(100);
                }
                else
                {
                    if(!loaded) {
                        loaded = true;
                        webFragment.showContent();
                    }
                    else
                    {
                        // On a later visible hint the content is already loaded, so the child is
                        // only resumed, matching the onPause it received when it was hidden.
                        WebViewFragment fragment = (WebViewFragment) getChildFragmentManager().findFragmentById(R.id.fragment_infinite_pager_content_container);
                        if(fragment!=null)
                            fragment.onResume();
                    }
                }
            }
            else
            {
                // The child lives in this fragment's layout, so a page that is hidden before its
                // view exists has nothing to pause.
                if(getView()!=null)
                {
                    WebViewFragment fragment = (WebViewFragment) getChildFragmentManager().findFragmentById(R.id.fragment_infinite_pager_content_container);
                    if(fragment!=null)
                        fragment.onPause();
                }
            }
        }
    }
}
