/*
 * Lays out one row of two pages over a single feed item: column 0 is the detail text and column 1
 * is the action list.
 */
package org.cylerix.dk.redfeed.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.FragmentGridPagerAdapter;

import org.cylerix.dk.redfeed.DetailFragment;
import org.cylerix.dk.redfeed.PhoneSelectorFragment;
import org.cylerix.dk.redfeed.data.WearMainResponse;

public class PhoneSelectorGridPagerAdapter extends FragmentGridPagerAdapter {
    private final Context mContext;
    private final WearMainResponse wmr;

    public PhoneSelectorGridPagerAdapter(Context ctx, FragmentManager fm, WearMainResponse wmr) {
        super(fm);
        mContext = ctx;
        this.wmr = wmr;
    }

    @Override
    public Fragment getFragment(int row, int col) {
        // Every column other than 0 gets the action list, so only column 1 reaches it while
        // getColumnCount is 2. Each call builds a new fragment carrying the same item.
        return col == 0 ? DetailFragment.Create(wmr) : PhoneSelectorFragment.Create(wmr);
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return 2;
    }
}
