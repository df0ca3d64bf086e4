/*
 * Holds the gallery's column settings and image paths, and leaves it to subclasses to draw an
 * image and to supply the close-button text. The grid fragment reads the column settings and
 * paths, and both adapters call displayImage for each cell or page. onGalleryClick puts a
 * full-screen fragment that shares this same config into the container with id getIdToReplace(),
 * so setIdToReplace must be called before any tap.
 */
package tr.bm.android.imageslidergallery;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import java.util.ArrayList;

abstract public class GalleryGridViewConfig {

	private  int mNumColumns=3;
	/**
	 * -1 means no fixed width: GalleryGridViewFragment then derives the width from the screen
	 * width and the column count.
	 */
	private int mColumnWidth=-1;
	/**
	 * Container view id that onGalleryClick replaces; it is 0 until set.
	 */
	private int mIdToReplace;
	private ArrayList<String> mPaths=new ArrayList<String>();
	
	public GalleryGridViewConfig()
	{
		
	}

	public void onGalleryClick(FragmentActivity activity, int position) {
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			GalleryFullScreenViewFragment fullScreenFragment = new GalleryFullScreenViewFragment();
			fullScreenFragment.position=position;
			fullScreenFragment.SetConfig(this);
			
			transaction.replace(getIdToReplace(), fullScreenFragment, "FSVF");
			// The back-stack entry lets Back, and the full-screen close button that calls
			// onBackPressed, return to the grid.
			transaction.addToBackStack("FSVF");
			transaction.commit();
	}

	public abstract String getCloseButtonText();	

	public abstract void displayImage(String path, ImageView imgDisplay);

	public int getNumColumns() {
		return mNumColumns;
	}

	public void setNumColumns(int mNumColumns) {
		this.mNumColumns = mNumColumns;
	}

	public int getColumnWidth() {
		return mColumnWidth;
	}

	public void setColumnWidth(int mColumnWidth) {
		this.mColumnWidth = mColumnWidth;
	}

	public int getIdToReplace() {
		return mIdToReplace;
	}

	public void setIdToReplace(int mIdToReplace) {
		this.mIdToReplace = mIdToReplace;
	}

	/**
	 * Returns the stored list itself, not a copy, so both adapters index into the same list.
	 */
	public ArrayList<String> getPaths() {
		return mPaths;
	}

	public void setPaths(ArrayList<String> mPaths) {
		this.mPaths = mPaths;
	}
}
