package org.cylerix.dk.redfeed.customwidget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

public class LoopingPagerAdapter extends FragmentPagerAdapter {
	/**
	 * The Adapter.
	 */
	private FragmentPagerAdapter adapter;

	/**
	 * Instantiates a new looping pager adapter.
	 *
	 * @param fm the fm
	 */
	public LoopingPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Sets the adapter.
	 *
	 * @param adapter the new adapter
	 */
	public void setAdapter(FragmentPagerAdapter adapter) {
		this.adapter = adapter;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// setAdapter must be called before the pager asks for a count. A count of 1 reports 4
		// pages, and counts of 2 or 3 are doubled, so 3 pages report 6. Counts of 0 or 4 and above
		// pass through unchanged.
		int count = adapter.getCount();

		if (count == 1) // 4
			count = count * 4;
		else if (count == 2 || count == 3) // 2 x Count
			count = count * 2;

		return count;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		int count = adapter.getCount();
		// With one inner page, every one of the four positions is served by inner page 0.
		if (count == 1)
			return adapter.getItem(0);
		else if (count == 2 || count == 3) {
			// Positions beyond the inner count wrap around: with 3 inner pages, position 4 maps to
			// inner page 1.
			position = position % count;
			return adapter.getItem(position);
		} else {
			return adapter.getItem(position);
		}
	}
}
