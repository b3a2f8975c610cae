/*
 * Decodes an APNG stream step by step, one frame per call. createDecoder verifies the PNG
 * signature, wraps the stream as a PngSource and returns a FrameDecoder. Each fetchNextFrame call
 * feeds chunks to the PngReader until the reader reports a decoded frame or the end of the data.
 */
package me.torrenor.mobilecg.utilscore.apng;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;

import net.ellerton.japng.error.PngException;
import net.ellerton.japng.reader.PngReadHelper;
import net.ellerton.japng.reader.PngReader;
import net.ellerton.japng.reader.PngSource;
import net.ellerton.japng.reader.PngStreamSource;

public class PngFrameReadHelper {
    public static class FrameDecoder{
        private PngSource source;
        private PngReader reader;
        boolean finished = false;
        FrameDecoder(PngSource source, PngReader reader){
            this.source = source;
            this.reader = reader;
        }

        /**
         * 解析下一帧
         * @return 是否已解析完全部数据
         */
        public synchronized boolean fetchNextFrame() throws IOException, PngException{
            // Each chunk starts with a 4-byte length and then a type code. The reader returns a
            // pair: first means all data was consumed, second means a frame was completed.
            while (!finished) {
                int length = source.readInt();
                int code = source.readInt();
                final Pair<Boolean, Boolean> result = reader.readChunk(source, code, length); // read the chunk
                finished = result.first;
                final boolean oneFrameDecoded = result.second;
                if(oneFrameDecoded){
                    break;
                }
            }
            // Once finished, later calls skip the loop and return true straight away.
            if(finished){
                source.close();
            }
            return finished;
        }

        /**
         * Synchronized with fetchNextFrame, so closing cannot interleave with a chunk read.
         */
        public synchronized void close(){
            source.close();
        }
    }

    public static FrameDecoder createDecoder(InputStream is, PngReader reader)
            throws PngException, IOException{
        if (!PngReadHelper.readSignature(is)) {
            throw new PngException(1, "Failed to read PNG signature");
        }

        PngSource source = new PngStreamSource(is);
        FrameDecoder decoder = new FrameDecoder(source, reader);
        return decoder;
    }

}
