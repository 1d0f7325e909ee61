/*
 * Volley Cache that splits entries between two disk caches by key. Keys ending in an image
 * extension go to a 50 MB image tier, and all other keys go to a 5 MB data tier. Every keyed
 * operation picks its tier with the same test, so a key is read, invalidated and removed from
 * where it was stored, and initialize and clear act on both tiers.
 */
package app.net;

import java.io.File;
import java.util.Locale;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

public class TieredImageCache implements Cache {

    private DiskBasedCache dataCache;
    private DiskBasedCache imageCache;

    public TieredImageCache(File dataCacheRootFolder, File imageCacheRootFolder) {
        // The limits are in bytes: 5 * 1024 * 1024 = 5,242,880 and 50 * 1024 * 1024 = 52,428,800.
        dataCache = new DiskBasedCache(dataCacheRootFolder, 5 * 1024 * 1024);
        imageCache = new DiskBasedCache(imageCacheRootFolder, 50 * 1024 * 1024);
    }

    /**
     * The test is case-insensitive but applies to the whole key, so "PHOTO.JPG" goes to the image
     * tier while "a.jpg?w=100" goes to the data tier. Locale.US keeps lowercasing independent of
     * the device locale.
     */
    private boolean isImageFile(String filename) {
        String lowerCaseName = filename.toLowerCase(Locale.US);
        return lowerCaseName.endsWith(".webp") ||
                lowerCaseName.endsWith(".jpg") ||
                lowerCaseName.endsWith(".png") ||
                lowerCaseName.endsWith(".jpeg") ||
                lowerCaseName.endsWith(".gif");
    }

    @Override
    public void initialize() {
        dataCache.initialize();
        imageCache.initialize();
    }

    @Override
    public void clear() {
        dataCache.clear();
        imageCache.clear();
    }

    @Override
    public Entry get(String key) {
        if (isImageFile(key)) {
            return imageCache.get(key);
        } else {
            return dataCache.get(key);
        }
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
        if (isImageFile(key)) {
            imageCache.invalidate(key, fullExpire);
        } else {
            dataCache.invalidate(key, fullExpire);
        }
    }

    @Override
    public void put(String key, Entry entry) {
        if (isImageFile(key)) {
            imageCache.put(key, entry);
        } else {
            dataCache.put(key, entry);
        }
    }

    @Override
    public void remove(String key) {
        if (isImageFile(key)) {
            imageCache.remove(key);
        } else {
            dataCache.remove(key);
        }
    }
}
