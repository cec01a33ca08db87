/*
 * Decodes a WAV header from a byte array: four-character IDs become strings and multi-byte numbers
 * are assembled little-endian from single bytes.
 */
package unnamed;

public final class WavHeader {

	/* RIFF Chunk Descriptor */
	public String chunkId;
	public int chunkSize;
	public String format;
	
	/* "fmt " sub-chunk */
	public String subchunkId;
	public int headerSize;
	public short channels;
	public int sampleRate;
	public int byteRate;
	
	/* "data" sub-chunk */
	public String dataId;
	
	/**
	 * The constructor leaves this at 0.
	 */
	public int sampleCount;
	
	/**
	 * header must hold at least 40 bytes or the last read throws ArrayIndexOutOfBoundsException.
	 */
	public WavHeader(byte[] header) {
		
		chunkId = new String(header, 0, 4);
		// Little-endian: bytes 24 08 00 00 give 2084.
		chunkSize = (header[7] & 0xff) << 24 | (header[6] & 0xff) << 16 | (header[5] & 0xff) << 8 | (header[4] & 0xff) << 0;
        format = new String(header, 8, 4);
        subchunkId = new String(header, 12, 4);
        headerSize = (header[19] & 0xff) << 24 | (header[18] & 0xff) << 16 | (header[17] & 0xff) << 8 | (header[16] & 0xff) << 0;
        // A 16-bit count from bytes 22 and 23.
        channels = (short)(((short)(header[23] & 0xff)) << 8 | ((short)(header[22] & 0xff)) << 0);
        sampleRate = (header[27] & 0xff) << 24 | (header[26] & 0xff) << 16 | (header[25] & 0xff) << 8 | (header[24] & 0xff) << 0;
        byteRate = (header[31] & 0xff) << 24 | (header[30] & 0xff) << 16 | (header[29] & 0xff) << 8 | (header[28] & 0xff) << 0;
        
        // байты 32-35 пропускаются
        dataId = new String(header, 36, 4);
    }
}
