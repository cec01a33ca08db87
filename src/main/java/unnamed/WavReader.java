/*
 * Reads a WAV file's header to fill a TrackInfo with bitrate, channel mode, sample rate, duration
 * in seconds and audio data offset. Tags from the file name and the parsed flag are set in
 * finally, so they are filled even when the header read fails.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.InputStream;

import javax.microedition.io.Connector;

public final class WavReader
{
    public static void readInfo(TrackInfo info) throws Exception
    {
        FileConnection fc = null;
        InputStream in = null;
        
        try
        {
            fc = (FileConnection)Connector.open("file:///" + info.folder + info.fileName, Connector.READ_WRITE);
            if (!fc.exists())
            {
                throw new Exception();
            }
            
            fc.setReadable(true);

            in = fc.openInputStream();

            // Marks the start so parseHeader can reset after its first 40-byte read.
            in.mark(40);
            
            parseHeader(info, in);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if(in != null)
            {
                in.close();
            }
            if(fc != null)
            {
                fc.close();
            }
            
            Mp3Parser.fillTagsFromFileName(info);
            
            info.parsed = 1;
        }
    }

    
    private static void parseHeader(TrackInfo info, InputStream in) throws Exception
    {
            int duration = 0;
            int length = 0;

            int dataOffset = 0;
            
            byte[] wavTempBuffer = new byte[40];

            in.read(wavTempBuffer);

            WavHeader header = new WavHeader(wavTempBuffer);

            // When the data chunk does not follow the fmt chunk, the stream is rewound and skips
            // 20 + headerSize bytes to read the next chunk header. With headerSize 16 that skips
            // 36 bytes, and dataOffset becomes 56.
            if (!header.dataId.equals("data"))
            {
                in.reset();

                in.skip(20 + header.headerSize);

                byte[] wavHeaderBuffer = new byte[12];

                in.read(wavHeaderBuffer);

                // the sample count of a "fact" chunk; another chunk (LIST) holds none
                if (new String(wavHeaderBuffer, 0, 4).equals("fact"))
                {
                    // Little-endian 32-bit sample count from bytes 8-11.
                    header.sampleCount = (wavHeaderBuffer[11] & 0xFF) << 24 | 
                                   (wavHeaderBuffer[10] & 0xFF) << 16 |
                                   (wavHeaderBuffer[9] & 0xFF) << 8 |
                                   (wavHeaderBuffer[8] & 0xFF) << 0;
                }
                
                dataOffset = 40 + header.headerSize;
            }
            else
            {
                dataOffset = 44;
            }

            // A RIFF file's total length is its chunk size plus the 8-byte RIFF header.
            length = header.chunkSize + 8;
            
            if(dataOffset > length)
            {                
                dataOffset = length;
            }
            
            if (isWaveFormat(header))
            {
                   // A sample count, when present, overrides the byte-based duration: 441000
                   // samples at 44100 Hz give 10 s, while 1764000 data bytes at 176400 bytes/s
                   // also give 10 s.
                   if(header.sampleCount == 0 && header.byteRate > 0)
                   {
                          duration = (length - dataOffset) / header.byteRate;
                   }

                   if(header.sampleCount > 0 && header.sampleRate > 0)
                   {
                          duration = header.sampleCount / header.sampleRate;
                   }

                   // A byte rate of 176400 gives 1411 kbps.
                   info.bitrate = (header.byteRate * 8) / 1000;
                   info.channelMode = header.channels == 1 ? "mono" : header.channels == 2 ? "stereo" : "";
                   info.sampleRate = header.sampleRate;

                   info.duration = duration;
                   info.dataOffset = dataOffset;
           }
    }

    
    /**
     * Requires the RIFF, WAVE and "fmt " identifiers and 1 or 2 channels; otherwise the TrackInfo
     * audio fields are left untouched.
     */
    private static boolean isWaveFormat(WavHeader header)
    {
        boolean res =
            header.chunkId.equals("RIFF") &&
            header.format.equals("WAVE") &&
            header.subchunkId.equals("fmt ") &&
            (header.channels == 1 ||
             header.channels == 2);

        return res;
    }
}
