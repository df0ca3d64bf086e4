/*
 * Builds a grid of fixed-width square image cells from a GalleryGridViewConfig and opens the
 * full-screen view when a cell is tapped. SetConfig should be called before the view is created.
 * If it is not, onCreateView uses a default config whose displayImage draws nothing and whose path
 * list starts empty. The column width is settled in InitilizeGridLayout before the
 * GridViewImageAdapter is built, because the adapter takes that width in its constructor. Taps go
 * to config.onGalleryClick with the tapped position.
 */
package tr.bm.android.imageslidergallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import tr.bm.android.imageslidergallery.adapter.GridViewImageAdapter;
import tr.bm.android.imageslidergallery.helper.Utils;

public class GalleryGridViewFragment extends Fragment {
    private Utils utils;

    /**
     * Replaced in onCreateView by the config's own list, which is shared with the adapter.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private GridViewImageAdapter adapter;
    private GridView gridView;
    private int columnWidth;
    private GalleryGridViewConfig config;

    public GalleryGridViewFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_grid_view, container,
                false);
        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        utils = new Utils(getActivity());
        // Fallback config: close text "Close", no drawing, an empty path list, 3 columns and an
        // automatic width.
        if (config == null) {
            config = new GalleryGridViewConfig() {
                @Override
                public String getCloseButtonText() {
                    return "Close";
                }

                @Override
                public void displayImage(String path, ImageView imgDisplay) {

                }
            };
        }
        // Must come before the adapter is created, since it fills columnWidth.
        InitilizeGridLayout(config);
        imagePaths = config.getPaths();

        // Gridview adapter
        adapter = new GridViewImageAdapter(getActivity(), imagePaths,
                columnWidth);
        adapter.setConfig(config);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped position becomes the full-screen fragment's starting page.
                config.onGalleryClick(getActivity(), position);
            }
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    public void SetConfig(GalleryGridViewConfig c) {
        config = c;
    }

    /**
     * Applies an 8dp gap used as the grid padding on all sides and as the spacing between cells.
     * It either keeps the configured column width or fits the columns to the screen width.
     */
    private void InitilizeGridLayout(GalleryGridViewConfig config) {
        Resources r = getResources();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8.0F, r.getDisplayMetrics());

        int numColumn = config.getNumColumns();
        columnWidth = config.getColumnWidth();
        if (columnWidth == -1) {
            // numColumn columns leave numColumn + 1 gaps: left padding, right padding and the
            // spaces between cells. For example, at 2x density the padding is 16px; with a 1080px
            // screen and 3 columns this gives (1080 - 4*16) / 3 = 338.67, truncated to 338.
            columnWidth = (int) ((utils.getScreenWidth() - ((numColumn + 1) * padding)) / numColumn);
        }

        gridView.setNumColumns(numColumn);
        gridView.setColumnWidth(columnWidth);
        // NO_STRETCH keeps each cell at exactly columnWidth instead of spreading leftover space
        // into the columns.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);

        // Spacing equals the padding, which keeps the gap count in the width formula correct.
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
    }
}
