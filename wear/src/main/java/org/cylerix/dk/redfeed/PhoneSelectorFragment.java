/*
 * Builds the action-list page for one feed item. Create stores the item in the fragment's
 * arguments, and onCreateView restores it and hands it, with the hosting activity, to
 * PhoneSelectorAdapter. That adapter builds four fixed rows (detail, author, subreddit, browser)
 * and passes the item to each row's view holder when binding.
 */
package org.cylerix.dk.redfeed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.cylerix.dk.redfeed.adapter.PhoneSelectorAdapter;
import org.cylerix.dk.redfeed.data.WearMainResponse;

public class PhoneSelectorFragment extends Fragment {

    private PhoneSelectorAdapter mAdapter;
    private WearMainResponse wmr;

    public static PhoneSelectorFragment Create(WearMainResponse wmr) {
        PhoneSelectorFragment psf = new PhoneSelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable("wmr", wmr);
        psf.setArguments(args);
        return psf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_phone_selector, container, false);
        wmr = (WearMainResponse)getArguments().getSerializable("wmr");
        BoxInsetLayout layout = (BoxInsetLayout) root.findViewById(R.id.fragment_phone_selector_bil);
        WearableListView listView = (WearableListView) root.findViewById(R.id.fragment_phone_selector_lst_feed);
        // Greedy touch mode keeps touch events for the list, so the surrounding GridViewPager does
        // not take the swipes that scroll it.
        listView.setGreedyTouchMode(true);
        // The adapter takes an Activity rather than a plain Context, and it is rebuilt on each
        // view creation from the current arguments.
        mAdapter = new PhoneSelectorAdapter(getActivity(), wmr);
        listView.setAdapter(mAdapter);
        return root;
    }
}
