/*
 * Shows the configured image paths as a swipeable full-screen pager that opens at a chosen index.
 * The config and position must be set before the view is created, because onCreateView reads both.
 * It builds a FullScreenImageAdapter over config.getPaths(), gives it the same config for drawing
 * and for the close-button text, and scrolls the pager to position.
 */
package tr.bm.android.imageslidergallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tr.bm.android.imageslidergallery.adapter.FullScreenImageAdapter;

public class GalleryFullScreenViewFragment extends Fragment {
	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;
	private GalleryGridViewConfig config;
	/**
	 * Index of the page shown first; GalleryGridViewConfig.onGalleryClick sets it to the tapped
	 * grid cell.
	 */
	public int position=0;
	
	public GalleryFullScreenViewFragment()
	{
				
	}
	
	public void SetConfig(GalleryGridViewConfig c)
	{
		config=c;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fullscreen_view, container,
				false);

		viewPager = (ViewPager) rootView.findViewById(R.id.pager);

		adapter = new FullScreenImageAdapter(getActivity(), config.getPaths());
		adapter.setConfig(config);
		viewPager.setAdapter(adapter);
		// Runs after setAdapter so that the pager has pages to move to.
		viewPager.setCurrentItem(position);
		
		super.onCreateView(inflater,container,savedInstanceState);
		return rootView;
	}
}
