package norsavio.hym3.community.filecache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of files keyed by flat names. When the folder grows past its size limit, the files
 * least recently written or read are removed first.
 */
public class FileCache {
    private final File directory;
    private final long maxBytes;

    FileCache(File directory, int maxKbSizes) {
        this.directory = directory;
        // Multiplies as long, so large limits do not overflow int. For example, 3,000,000 KB
        // becomes 3,072,000,000 bytes.
        this.maxBytes = maxKbSizes * 1024L;
        directory.mkdirs();
    }

    /**
     * Returns null when no entry is stored under the key.
     */
    public synchronized FileEntry CP_get(String key) {
        File file = new File(directory, key);
        if (!file.isFile()) {
            return null;
        }
        // Touching the modified time on read makes eviction by lastModified least-recently-used.
        file.setLastModified(System.currentTimeMillis());
        return new FileEntry(file);
    }

    /**
     * Writes the whole entry before returning. A half-written entry is never visible under the key.
     */
    public synchronized void CP_put(String key, ByteProvider provider) throws IOException {
        directory.mkdirs();
        // Written under a .tmp name and then renamed, so the key never shows a partial file.
        File temp = new File(directory, key + ".tmp");
        OutputStream outputStream = new FileOutputStream(temp);
        try {
            provider.writeTo(outputStream);
        } finally {
            outputStream.close();
        }
        File file = new File(directory, key);
        // On failure the temp file is deleted and the caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot store " + key);
        }
        evict();
    }

    public synchronized void CP_clear() {
        // listFiles returns null when the folder is missing or unreadable.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void evict() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes the oldest files first until the total fits. An entry larger than the whole
        // limit is itself deleted last.
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
