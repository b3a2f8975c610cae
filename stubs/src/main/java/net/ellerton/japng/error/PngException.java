// Stand-in for the PNG/APNG reader library net.ellerton.japng (outside code, not available from a
// registry here), written from its callers in utilscore/apng and util/FaceUtils.
package net.ellerton.japng.error;

/**
 * A PNG stream that can't be read: bad signature or CRC, or data this reader does not handle.
 */
public class PngException extends Exception {

    public PngException(int code, String message) {
        super(message + " (" + code + ")");
    }
}
