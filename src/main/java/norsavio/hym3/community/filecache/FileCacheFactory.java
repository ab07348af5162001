/*
 * Process-wide singleton that maps cache names to FileCache objects. CP_initialize fixes the base
 * directory once; CP_create then makes a folder of that name under it, replacing any cache already
 * registered under the name, and CP_get returns null for names never created. CP_initialize must
 * run before CP_create.
 */
package norsavio.hym3.community.filecache;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Holds the process's named file caches, each a folder under the app's cache directory.
 */
public class FileCacheFactory {
    private static final FileCacheFactory instance = new FileCacheFactory();

    private File baseDirectory;
    private final HashMap<String, FileCache> caches = new HashMap<String, FileCache>();

    public static void CP_initialize(Context context) {
        synchronized (instance) {
            if (instance.baseDirectory == null) {
                // Uses the application context, so no activity is retained, and contexts passed in
                // later are ignored.
                instance.baseDirectory = context.getApplicationContext().getCacheDir();
            }
        }
    }

    public static FileCacheFactory CP_getInstance() {
        return instance;
    }

    public synchronized boolean CP_getFlaghasCacheName(String name) {
        return caches.containsKey(name);
    }

    public synchronized FileCache CP_create(String name, int maxKbSizes) {
        FileCache cache = new FileCache(new File(baseDirectory, name), maxKbSizes);
        caches.put(name, cache);
        return cache;
    }

    public synchronized FileCache CP_get(String name) {
        return caches.get(name);
    }
}
