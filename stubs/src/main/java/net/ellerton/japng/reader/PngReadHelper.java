// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.reader;

import java.io.IOException;
import java.io.InputStream;

public class PngReadHelper {
    private static final int[] SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Consumes the 8 signature bytes.
     * @return whether they are a PNG signature
     */
    public static boolean readSignature(InputStream is) throws IOException {
        for (int b : SIGNATURE) {
            if (is.read() != b) {
                return false;
            }
        }
        return true;
    }
}
