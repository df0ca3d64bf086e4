/*
 * Pager adapter whose pages are a list of items and whose fragments come from a static factory
 * method called through reflection. The caller passes the Method and any extra arguments to the
 * constructor, then fills the items with setItems or addItem before the pager asks for pages.
 * getItem builds each fragment from (position, item, extras) and caches it by position.
 * getPageTitle uses the item's toString, and getFragment hands a cached fragment back as a
 * KeyEventListener.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.astuetz.PagerSlidingTabStrip;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.cylerix.dk.redfeed.shared.KeyEventListener;

public class FactoryPagerAdapter<I, F extends Fragment> extends FragmentPagerAdapter {

    private ArrayList<I> items = new ArrayList<>();
    /**
     * Filled only by getItem. FragmentPagerAdapter calls getItem only when its FragmentManager has
     * no fragment for that position, so fragments the manager restores by itself never appear
     * here.
     */
    private HashMap<Integer, F> fragments = new HashMap<>();
    private Context context;
    private final Toolbar toolbar;
    private final PagerSlidingTabStrip tabStrip;
    private final ViewPager viewPager;
    /**
     * Java varargs make this an empty array when the constructor gets no extras. It is null only
     * if the caller passes null explicitly.
     */
    private final Object[] extraArgs;
    /**
     * Invoked with a null target, so it must be a static method, and its result must be a Fragment
     * of type F.
     */
    private final Method factoryMethod;
    

    public FactoryPagerAdapter(
            FragmentManager fm, Context context, Toolbar toolbar, PagerSlidingTabStrip tabStrip,
            ViewPager viewPager, Method factoryMethod, Object...extraArgs) {
        super(fm);

        this.context = context;
        this.toolbar = toolbar;
        this.tabStrip = tabStrip;
        this.viewPager = viewPager;
        this.factoryMethod = factoryMethod;
        this.extraArgs = extraArgs;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        // Throws for a position outside items; the pager only asks for positions below getCount.
        I item = items.get(position);

        try {
            // One or two extras are passed as separate arguments after position and item; with
            // three or more, only the first three are passed.
            if (extraArgs != null && extraArgs.length > 0) {
                if (extraArgs.length == 1) {
                    f = (Fragment) factoryMethod.invoke(null, position, item, extraArgs[0]);
                } else if (extraArgs.length == 2) {
                    f = (Fragment) factoryMethod.invoke(null, position, item, extraArgs[0],
                            extraArgs[1]);
                } else {
                    f = (Fragment) factoryMethod.invoke(null, position, item, extraArgs[0],
                            extraArgs[1], extraArgs[2]);
                }
            } else {
                // With no extras, a factory taking more than two parameters still gets the extras
                // array, empty or null, as its third argument.
                if (factoryMethod.getParameterTypes().length > 2) {
                    // Pass the array of objects directly
                    f = (Fragment) factoryMethod.invoke(null, position, item, extraArgs);
                } else {
                    f = (Fragment) factoryMethod.invoke(null, position, item);
                }

            }

            // Caches the built fragment so getFragment can reach it later; if invoke throws,
            // nothing is cached for this position.
            fragments.put(position, (F) f);

        } catch (Exception e) {
            // Any reflection or cast failure is only logged, and getItem then returns null.
            e.printStackTrace();
        }

        return f;
    }

    @Override
    public int getCount() {
        // setItems accepts null, and the pager then has no pages.
        return (items != null) ? items.size() : 0;
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        // A null element in the list gets an empty title rather than a toString call.
        I item = items.get(position);
        return (item == null) ? "" : item.toString();
    }

    /**
     * Neither addItem nor clearItems calls notifyDataSetChanged, so the caller must notify the
     * pager after changing items. After setItems, both also change the caller's own list.
     */
    public void addItem(I item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void setItems(ArrayList<I> items) {
        // Keeps the caller's list itself, so later changes to that list change the pages.
        this.items = items;
    }

    /**
     * Returns null for a position getItem never built; throws ClassCastException if that fragment
     * does not implement KeyEventListener.
     */
    public KeyEventListener getFragment(int position) {
        KeyEventListener fragment = null;
        if (fragments.containsKey(position)) {
            fragment = (KeyEventListener) fragments.get(position);
        }
        return fragment;
    }

}
