package unnamed;

/**
 * Only the file name, folder and type are given up front; the read fields stay at their defaults
 * until parsed is set.
 */
public final class TrackInfo
{
    public TrackInfo(String fileName, String folder, byte type)
    {
        this.fileName = fileName;
        this.folder = folder;
        this.type = type;
    }

    public String fileName;
    public String folder;
    // 1 - mp3, 2 - wav, 3 - aac
    public byte type;
    // 0 until the track's info has been read
    public byte parsed;

    public String title;
    public String artist;
    public String album;

    // kbps
    public int bitrate;
    // seconds
    public int duration;
    // Hz
    public int sampleRate;
    public String channelMode;
    public int dataOffset;
    public int tagSize;

    public boolean played;
}
