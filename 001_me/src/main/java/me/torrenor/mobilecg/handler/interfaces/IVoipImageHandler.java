/*
 * Declares writing a VoipImage to a file, reading it back, and a conversion that may throw
 * IOException.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.io.IOException;

import me.torrenor.voip.VoipImage;

public interface IVoipImageHandler {

    public void writeToFile(String tmpFile, VoipImage voipImage);

    public VoipImage readFromFile(String tmpFile);

    public void convertToImage(String tmpFile, VoipImage temImg) throws IOException;

}
