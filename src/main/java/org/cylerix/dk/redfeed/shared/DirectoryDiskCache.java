/*
 * Hands the given directory unchanged to the image library's unlimited disk cache; this class adds
 * no size or age limit.
 */
package org.cylerix.dk.redfeed.shared;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

/**
 * Disk cache keeping every image as a file in the given directory.
 */
public class DirectoryDiskCache extends UnlimitedDiskCache {

    public DirectoryDiskCache(File cacheDir) {
        super(cacheDir);
    }
}
