package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;

import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.UserProfileFragment;
import org.cylerix.dk.redfeed.shared.KeyEventListener;

/**
 * The pager adapter showing the pages of a user profile.
 *
 */
public class UserProfilePagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private ArrayList<UserProfileActivity.USERPROFILE> profiles = new ArrayList<>();
	private String username;
	/**
	 * Maps a page position to the fragment getItem last created for it, so getFragment can return
	 * it as a KeyEventListener.
	 */
	private HashMap<Integer, KeyEventListener> fragments = new HashMap<>();
	private final PagerSlidingTabStrip tabStrip;
	private final ViewPager viewPager;
	private final Toolbar toolbar;

	public UserProfilePagerAdapter(FragmentManager fm, final Context context, Toolbar toolbar, PagerSlidingTabStrip tabStrip, ViewPager viewPager) {
		super(fm);
		this.context = context;
		this.toolbar = toolbar;
		this.tabStrip = tabStrip;
		this.viewPager = viewPager;
	}

	/**
	 * Returns the fragment for the page at position {@code position}.
	 *
	 * @param position the page position
	 * @return the fragment at position {@code position}
	 */
	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when it holds no fragment for the position, so each
		// new fragment is recorded.
		UserProfileFragment frag = UserProfileFragment.newInstance(position, profiles.get(position), username);

		fragments.put(position, frag);

		return frag;
	}

	/**
	 * Returns the number of pages.
	 *
	 * @return the number of pages
	 */
	@Override
	public int getCount() {
		return profiles != null ? profiles.size() : 0;
	}

	/**
	 * Returns the page title for the top indicator.
	 *
	 * @param position the page position
	 * @return the page title
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return profiles.get(position).getTitle();
	}

	public void addProfile(UserProfileActivity.USERPROFILE profile) {
		profiles.add(profile);
	}

	public void clearProfiles() {
		profiles.clear();
	}

	public void setProfiles(ArrayList<UserProfileActivity.USERPROFILE> profiles) {
		// Stores the caller's list itself, so addProfile and clearProfiles change that list too.
		this.profiles = profiles;
	}

	public KeyEventListener getFragment(int position) {
		// Returns null for pages whose fragment has not been created yet.
		return  fragments.containsKey(position) ? fragments.get(position) : null;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
