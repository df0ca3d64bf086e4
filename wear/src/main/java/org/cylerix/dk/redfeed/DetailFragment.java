/*
 * Shows one feed item's title and detail text on a watch screen. Create stores the item in the
 * fragment's arguments under "wmr", and onCreateView reads it back. The two text views are filled
 * only after the WatchViewStub has inflated its layout, because the views do not exist before
 * that.
 */
package org.cylerix.dk.redfeed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.WatchViewStub;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cylerix.dk.redfeed.data.WearMainResponse;
import org.cylerix.dk.redfeed.shared.HtmlUtils;

public class DetailFragment extends Fragment {

    private TextView mTvTitle;
    private TextView mTvDetail;
    private WearMainResponse wmr;

    /**
     * The item goes into a Bundle rather than a field so that it survives the system recreating
     * the fragment, which requires WearMainResponse to be Serializable.
     */
    public static DetailFragment Create(WearMainResponse wmr) {
        DetailFragment df = new DetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("wmr", wmr);
        df.setArguments(args);
        return df;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail, container, false);
        wmr = (WearMainResponse)getArguments().getSerializable("wmr");
        final WatchViewStub stub = (WatchViewStub) root.findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTvTitle = (TextView) stub.findViewById(R.id.fragment_detail_tv_title);
                mTvDetail = (TextView) stub.findViewById(R.id.fragment_detail_tv_detail);
                // The item is null when the fragment was created without one, and the views then
                // keep their layout defaults.
                if (wmr != null) {
                    mTvTitle.setText(HtmlUtils.unescapeHtml3(wmr.getT()));

                    // The detail can be the literal string "null" as well as a null reference, and
                    // either leaves the detail view unset; otherwise entities are unescaped first
                    // and the result is rendered as HTML markup.
                    if (wmr.getD() != null && !wmr.getD().equals("null")) {
                        mTvDetail.setText(Html.fromHtml(HtmlUtils.unescapeHtml3(wmr.getD())));
                    }
                }
            }
        });
        return root;
    }
}
