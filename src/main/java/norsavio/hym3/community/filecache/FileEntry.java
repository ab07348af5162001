/*
 * Wraps one stored file of a FileCache; each CP_getInputStream call opens a new FileInputStream on
 * it, which the caller must close.
 */
package norsavio.hym3.community.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One stored file of a FileCache.
 */
public class FileEntry {
    private final File file;

    FileEntry(File file) {
        this.file = file;
    }

    public InputStream CP_getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
