// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.reader;

import java.io.Closeable;
import java.io.IOException;

/**
 * Where chunk bytes come from. Closing never throws.
 */
public interface PngSource extends Closeable {

    int readInt() throws IOException;

    void readFully(byte[] buffer) throws IOException;

    @Override
    void close();
}
