// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PngStreamSource implements PngSource {
    private final DataInputStream in;

    public PngStreamSource(InputStream is) {
        in = new DataInputStream(is);
    }

    @Override
    public int readInt() throws IOException {
        return in.readInt();
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        in.readFully(buffer);
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException ignore) {
        }
    }
}
