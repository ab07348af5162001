package norsavio.hym3.community.filecache;

import norsavio.hym3.community.EnvConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

    private static byte[] read(FileEntry entry) throws Exception {
        InputStream in = entry.CP_getInputStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    @Test
    public void putGetMissAndClear() throws Exception {
        FileCacheFactory.CP_initialize(RuntimeEnvironment.getApplication());
        FileCacheFactory factory = FileCacheFactory.CP_getInstance();
        if (!factory.CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME))
            factory.CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
        FileCache cache = factory.CP_get(EnvConfig.IMAGE_CACHE_NAME);

        assertNull(cache.CP_get("_uploads_a"));
        cache.CP_put("_uploads_a", ByteProviderUtil.CP_create(new ByteArrayInputStream(new byte[]{1, 2, 3})));
        cache.CP_put("_uploads_b", ByteProviderUtil.CP_create(new ByteArrayInputStream(new byte[]{4})));
        assertArrayEquals(new byte[]{1, 2, 3}, read(cache.CP_get("_uploads_a")));
        cache.CP_put("_uploads_a", ByteProviderUtil.CP_create(new ByteArrayInputStream(new byte[]{9})));
        assertArrayEquals(new byte[]{9}, read(cache.CP_get("_uploads_a")));

        cache.CP_clear();
        assertNull(cache.CP_get("_uploads_a"));
        assertNull(cache.CP_get("_uploads_b"));
    }

    @Test
    public void oldestEntriesGoFirstPastTheSizeLimit() throws Exception {
        FileCacheFactory.CP_initialize(RuntimeEnvironment.getApplication());
        FileCache cache = FileCacheFactory.CP_getInstance().CP_create("small", 2);
        cache.CP_put("first", ByteProviderUtil.CP_create(new ByteArrayInputStream(new byte[1024])));
        new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "small/first").setLastModified(1000);
        cache.CP_put("second", ByteProviderUtil.CP_create(new ByteArrayInputStream(new byte[1024])));
        cache.CP_put("third", ByteProviderUtil.CP_create(new ByteArrayInputStream(new byte[1024])));
        assertNull(cache.CP_get("first"));
        assertEquals(1024, read(cache.CP_get("third")).length);
    }
}
