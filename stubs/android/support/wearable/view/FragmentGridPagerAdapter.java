// Small replacement for the watch support library's FragmentGridPagerAdapter: gives the fragment for
// each row and column of a GridViewPager and puts it in the pager.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int col);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    void show(int containerId, int row, int col) {
        // A fresh fragment replaces the old one on each move; the library's adapter reuses the
        // fragments it has made.
        fragmentManager.beginTransaction().replace(containerId, getFragment(row, col)).commit();
    }
}
