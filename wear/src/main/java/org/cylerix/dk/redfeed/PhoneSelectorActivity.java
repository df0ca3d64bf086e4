/*
 * Hosts a one-row, two-page pager for the feed item passed in the launching intent under
 * DETAIL_EXTRA, with dots that mark the current page.
 */
package org.cylerix.dk.redfeed;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;

import org.cylerix.dk.redfeed.adapter.PhoneSelectorGridPagerAdapter;
import org.cylerix.dk.redfeed.data.WearMainResponse;

public class PhoneSelectorActivity extends Activity {
    public static final String DETAIL_EXTRA = "detail_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WearMainResponse wmr = null;
        // When the activity is launched without extras, wmr stays null and both pager pages
        // receive a null item.
        if (getIntent().getExtras() != null) {
            wmr = (WearMainResponse)getIntent().getExtras().getSerializable(DETAIL_EXTRA);
        }
        setContentView(R.layout.activity_phone_selector);
        final GridViewPager pager = (GridViewPager) findViewById(R.id.activity_phone_selector_pager);
        pager.setAdapter(new PhoneSelectorGridPagerAdapter(this, getFragmentManager(), wmr));
        DotsPageIndicator dotsIndicator = (DotsPageIndicator) findViewById(R.id.activity_phone_selector_page_indicator);
        // setPager links the dots to the pager so they follow its page changes.
        dotsIndicator.setPager(pager);
    }
}
