package norsavio.hym3.community.filecache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The bytes of one cache entry, written out by FileCache.CP_put.
 */
public interface ByteProvider {
    /**
     * CP_put closes the output stream after this returns.
     */
    void writeTo(OutputStream outputStream) throws IOException;
}
