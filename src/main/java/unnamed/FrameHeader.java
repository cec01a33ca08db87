package unnamed;

/**
 * Holds the raw two- and four-bit header fields, used directly as table indexes.
 */
public final class FrameHeader {
	public boolean found = false;// true if a frame was found
	public int offset = 0;// points to the start of the frame
	public byte version = 0;
	public byte layer = 0;
	public int bitrateIndex = 0;
	public int sampleRateIndex = 0;
	public boolean padded = false;
	public byte channelMode = 0;
}
