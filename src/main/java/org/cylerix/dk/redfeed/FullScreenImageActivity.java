/*
 * Shows images full screen inside the gallery library's fragment, starting at the "position" extra
 * within the "paths" extra. Images load through ImageLoader, which is initialized on first use
 * with the configuration held by Defaults.
 */
package org.cylerix.dk.redfeed;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

import tr.bm.android.imageslidergallery.GalleryFullScreenViewFragment;
import tr.bm.android.imageslidergallery.GalleryGridViewConfig;

public class FullScreenImageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // After a rotation the fragment comes back without its config, so it gets the config again
        // here and is not added a second time.
        final GalleryFullScreenViewFragment restored = (GalleryFullScreenViewFragment) getSupportFragmentManager().findFragmentByTag("FSVF");
        final GalleryFullScreenViewFragment galleryFS = restored != null ? restored : new GalleryFullScreenViewFragment();
        GalleryGridViewConfig config = new GalleryGridViewConfig() {
            @Override
            public void displayImage(String path, ImageView iv){
                // Initializes the shared loader only if nothing has done so yet, so this screen
                // can display images even when it is the first to use the loader.
                if(!ImageLoader.getInstance().isInited())
                    ImageLoader.getInstance().init(Defaults.getInstance().imageLoaderConfig);
                ImageLoader.getInstance().displayImage(path,iv);
            }

            @Override
            public String getCloseButtonText() {
                return FullScreenImageActivity.this.getString(R.string.ok);
            }


        };
        config.setPaths(getIntent().getExtras().getStringArrayList("paths"));
        galleryFS.SetConfig(config);
        // Both extras are read with no null check, so the starting intent must carry "paths" and
        // "position". An absent int reads as 0, which is the first image.
        galleryFS.position = getIntent().getExtras().getInt("position");
        if (restored == null) {
            fragmentTransaction.add(R.id.activity_full_screen_image_fl, galleryFS, "FSVF");
            fragmentTransaction.commit();
        }
    }
}
