/*
 * A list row that reacts to WearableListView centering. The centered row shows its title at full
 * opacity and a blue circle border, and every other row shows a 40% opaque title and a transparent
 * border. The child views are found in onFinishInflate, so the center callbacks depend on
 * inflation having finished first.
 */
package org.cylerix.dk.redfeed.customwidget;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cylerix.dk.redfeed.R;

public class PhoneSelectorListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener  {

    private TextView mTvTitle;
    private float mFadedTextAlpha = 0.4f;
    private CircledImageView mCircle;

    /**
     * Field initializers run inside the three-argument constructor right after the super call, so
     * both colors are already resolved from resources before any constructor body runs.
     */
    private int mFadedCircleColor = getResources().getColor(android.R.color.transparent);
    private int mChosenCircleColor = getResources().getColor(R.color.blue);

    /**
     * All constructors chain down to the three-argument one. The assignments after the chained
     * call store the same values that the field initializers already set.
     */
    public PhoneSelectorListItemLayout(Context context) {
        this(context, null);
        mFadedTextAlpha = 0.4f;
        mFadedCircleColor= getResources().getColor(android.R.color.transparent);
        mChosenCircleColor= getResources().getColor(R.color.blue);
    }

    public PhoneSelectorListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mFadedTextAlpha = 0.4f;
        mFadedCircleColor= getResources().getColor(android.R.color.transparent);
        mChosenCircleColor= getResources().getColor(R.color.blue);
    }

    public PhoneSelectorListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids match the ones PhoneSelectorWearViewHolder looks up, so the adapter and this
        // layout share the same child views.
        mCircle = (CircledImageView) findViewById(R.id.fragment_phone_selector_lst_item_iv_img);
        mTvTitle = (TextView) findViewById(R.id.fragment_phone_selector_lst_item_tv_title);
    }

    @Override
    public void onCenterPosition(boolean animate) {
        mTvTitle.setAlpha(1f);
        mCircle.setCircleBorderColor(mChosenCircleColor);
        // The redraw is requested explicitly so that the new border color appears straight away.
        // The animate flag is not used, so the change takes effect at once.
        mCircle.invalidate();
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        mCircle.setCircleBorderColor(mFadedCircleColor);
        mTvTitle.setAlpha(mFadedTextAlpha);
        mCircle.invalidate();
    }

}
