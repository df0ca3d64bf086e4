/*
 * Keeps one lazily created instance of this ImageLoader subclass, using double-checked locking so
 * concurrent first calls share one object.
 */
package org.cylerix.dk.redfeed.shared;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A second image loader, apart from the app's one, so the widget keeps its own configuration and cache.
 */
public class ImageLoaderHolder extends ImageLoader {

    /**
     * volatile lets threads that skip the lock see a fully constructed instance.
     */
    private static volatile ImageLoaderHolder instance;

    public static ImageLoaderHolder getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderHolder.class) {
                if (instance == null) {
                    instance = new ImageLoaderHolder();
                }
            }
        }
        return instance;
    }
}
