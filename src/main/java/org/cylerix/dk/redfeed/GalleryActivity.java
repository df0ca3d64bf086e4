/*
 * Shows a grid of images, and a tap opens FullScreenImageActivity at that image with the same
 * list. With no "url" extra, the grid uses the "paths" extra directly. With a url, a background
 * thread downloads that page line by line and collects the content of every og:image meta tag. It
 * falls back to "paths" when none is found or when any step throws. The fragment transaction is
 * then posted to the main thread.
 */
package org.cylerix.dk.redfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

import tr.bm.android.imageslidergallery.GalleryGridViewConfig;
import tr.bm.android.imageslidergallery.GalleryGridViewFragment;

public class GalleryActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

        final ArrayList<String> paths = getIntent().getExtras().getStringArrayList("paths");
        final String url = getIntent().getExtras().getString("url", null);

        final GalleryGridViewConfig config = new GalleryGridViewConfig() {

            @Override
            public void displayImage(String path, ImageView iv){
                if(!ImageLoader.getInstance().isInited())
                    ImageLoader.getInstance().init(Defaults.getInstance().imageLoaderConfig);
                ImageLoader.getInstance().displayImage(path,iv);
            }

            @Override
            public String getCloseButtonText() {
                return GalleryActivity.this.getString(R.string.ok);
            }

			@Override
			public void onGalleryClick(FragmentActivity activity, int position) {
				Intent intent = new Intent(GalleryActivity.this, FullScreenImageActivity.class);
				intent.putExtra("paths", this.getPaths());
				intent.putExtra("position", position);
				startActivity(intent);
			}

        };

        final GalleryGridViewFragment gridFragment  = new GalleryGridViewFragment();
        gridFragment.SetConfig(config);

        // In both branches the grid fragment is added only after setPaths, so it never starts
        // without a list. It replaces the grid restored after a rotation, which has lost its config.
        if(url==null)
        {
            config.setPaths(paths);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_gallery_fl, gridFragment, "GALLERY_TAG");
            fragmentTransaction.commit();
        }
        else
        {
            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {

                        ArrayList<String> imagePaths = new ArrayList<String>();
                        URLConnection urlConnection = new URL(url).openConnection();
                        // Sends a fixed User-Agent header with the page request in place of the
                        // platform default.
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                        InputStream pageStream = urlConnection.getInputStream();
                        BufferedReader in = new BufferedReader(
                               new InputStreamReader(pageStream));
                       String inputLine;
                       while ((inputLine = in.readLine()) != null)
                       {
                           // Removing every space lets the tag match however its attributes are
                           // spaced. For example, <meta property="og:image" content="a.jpg" />
                           // becomes <metaproperty="og:image"content="a.jpg"/>, and the pattern
                           // captures a.jpg. Spaces inside the URL are removed as well.
                           inputLine = inputLine.trim().replace(" ", "");
                            if(inputLine.contains("<metaproperty=\"og:image\"content=\""))
                            {
                                Pattern          pattern;
                                Matcher          matcher;
                                // The capture group is lazy and the literal parts are quoted, so a
                                // line holding several tags yields each URL in order. A tag that
                                // is split across lines is not matched, because each line is
                                // checked on its own.
                                pattern = Pattern.compile(Pattern.quote("<metaproperty=\"og:image\"content=\"") + "(.*?)"+ Pattern.quote("\"/>"));
                                matcher = pattern.matcher(inputLine);
                             
                                while (matcher.find())
                                    imagePaths.add(matcher.group(1));
                            }

                        }
                        pageStream.close();
                        // An empty result is handled like an exception: the grid keeps the paths
                        // that came with the intent.
                        if(imagePaths.size()>0)
                            config.setPaths(imagePaths);
                        else
                            config.setPaths(paths);
                    }
                    catch (Exception ex)
                    {
                        config.setPaths(paths);
                    }

                    // The fragment transaction has to run on the UI thread, not on this background
                    // thread. The screen may have saved its state or been destroyed by then: the
                    // commit is kept across a stop and dropped for a destroyed screen.
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.activity_gallery_fl, gridFragment, "GALLERY_TAG");
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    });
                }
            });
        }

   	}
}
