/*
 * Supplies ViewPager pages, one per image path. Each page is inflated from layout_fullscreen_image
 * and holds a TouchImageView and a close button. setConfig must be called before the pager asks
 * for pages, since instantiateItem reads conf for the button text and to draw the image. The
 * page's root view is itself the page key, so isViewFromObject compares by identity and
 * destroyItem removes that same view. Both cast the key to RelativeLayout, which requires the
 * layout root to be one.
 */
package tr.bm.android.imageslidergallery.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import tr.bm.android.imageslidergallery.GalleryGridViewConfig;
import tr.bm.android.imageslidergallery.R;
import tr.bm.android.imageslidergallery.helper.TouchImageView;

public class FullScreenImageAdapter extends PagerAdapter {
    public GalleryGridViewConfig conf;

    private Activity _activity;
    private ArrayList<String> _imagePaths;
    private LayoutInflater inflater;
    public FullScreenImageAdapter(Activity activity,
                                  ArrayList<String> imagePaths) {
        this._activity = activity;
        this._imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        // Reads the shared list's size live. After that list changes, the pager needs
        // notifyDataSetChanged.
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) _activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                false);

        TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);
        btnClose.setText(conf.getCloseButtonText());

        // The pager asks only for positions below getCount, so get(position) stays in range.
        conf.displayImage(_imagePaths.get(position), imgDisplay);
        // close button click event
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes back through the activity, which returns to the grid via the back-stack
                // entry that onGalleryClick added.
                _activity.onBackPressed();
            }
        });
        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    public void setConfig(GalleryGridViewConfig conf) {
        this.conf = conf;
    }
}
