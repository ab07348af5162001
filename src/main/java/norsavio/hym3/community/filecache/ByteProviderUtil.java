package norsavio.hym3.community.filecache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteProviderUtil {

    /**
     * The stream is read when the entry is written, so it must stay open until CP_put returns.
     */
    public static ByteProvider CP_create(final InputStream inputStream) {
        // Reads the stream to its end but never closes it. The stream is drained after one
        // writeTo, so a second call writes nothing.
        return new ByteProvider() {
            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
        };
    }
}
