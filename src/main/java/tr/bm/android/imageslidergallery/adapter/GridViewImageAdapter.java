/*
 * Feeds the grid one square ImageView per path, reusing a recycled view when the GridView offers
 * one. setConfig must run before the first getView, which hands drawing to conf.displayImage. It
 * then sets center-crop scaling and layout params of imageWidth by imageWidth, using the width
 * passed to the constructor.
 */
package tr.bm.android.imageslidergallery.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import tr.bm.android.imageslidergallery.GalleryGridViewConfig;

public class GridViewImageAdapter extends BaseAdapter {

    private FragmentActivity _activity;
    private ArrayList<String> _filePaths = new ArrayList<String>();
    private int imageWidth;
    private GalleryGridViewConfig conf;

    public GridViewImageAdapter(FragmentActivity activity, ArrayList<String> filePaths,
                                int imageWidth) {
        this._activity = activity;
        this._filePaths = filePaths;
        this.imageWidth = imageWidth;
    }

    @Override
    public int getCount() {
        return this._filePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return this._filePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its position in the path list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // The grid only ever receives ImageViews from this method, so the cast of a recycled view
        // holds.
        if (convertView == null) {
            imageView = new ImageView(_activity);
        } else {
            imageView = (ImageView) convertView;
        }
        conf.displayImage(_filePaths.get(position), imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Width and height are both imageWidth, so a 338px column gives a 338x338 cell;
        // CENTER_CROP fills it while keeping the image's aspect ratio.
        imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth,
                imageWidth));

        return imageView;
    }

    public void setConfig(GalleryGridViewConfig conf) {
        this.conf = conf;
    }
}
