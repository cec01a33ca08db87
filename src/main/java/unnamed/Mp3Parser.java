/*
 * Reads an MP3 file through a FileConnection and fills a TrackInfo with title, artist, album,
 * duration, bitrate, sample rate and channel mode. readTrackInfo drives the work: it sizes any
 * ID3v2 tag at the file start and reads an ID3v1 tag from the last 128 bytes, walking the ID3v2
 * frames only when no ID3v1 tag is found. It then scans a buffer after the tag for two chained
 * MPEG frame headers and an optional Xing or VBRI header. computeFrameLength leaves the accepted
 * frame's coefficient, bitrate, sample rate and padding in static fields, and readTrackInfo reads
 * them afterwards, so one parse must finish before another starts.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class Mp3Parser {

	/** Bitrates in kbit/s, indexed by version, layer and bitrate index */
	public static short[][][] bitrateTable = {
		{
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0},
			{0, 8, 16, 24, 32, 40, 48, 56,  64,  80,  96,  112, 128, 144, 160, 0},
			{0, 8, 16, 24, 32, 40, 48, 56,  64,  80,  96,  112, 128, 144, 160, 0},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}
		}, 
		{
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0},
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0},
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0},
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0}
		}, 
		{
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0},
			{0, 8, 16, 24, 32, 40, 48, 56,  64,  80,  96,  112, 128, 144, 160, 0},
			{0, 8, 16, 24, 32, 40, 48, 56,  64,  80,  96,  112, 128, 144, 160, 0},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}
		}, 
		{
			{0, 0, 0, 0, 0, 0,  0,  0,  0,  0,   0,   0,   0,   0,   0,   0},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0}
		} 
	}; 

	/** The table for sampling frequencies */
	public static int[][] sampleRateTable = {
		{ 11025, 12000,  8000, 0},
		{     0, 0,      0,    0},
		{ 22050, 24000, 16000, 0},
		{ 44100, 48000, 32000, 0}
	};

	/**
	 * Set by computeFrameLength for the latest header tried. It holds the coefficient from
	 * getFrameCoefficient, such as 144 for MPEG 1 Layer III, rather than a sample count.
	 */
	public static int samplesPerFrame = 0;
	public static int sampleRate = 0;
	public static int bitrate = 0;
	public static short paddingSize = 0;
	
	/**
	 * Errors never leave the body: they are printed, and the finally block still closes the
	 * connection, falls back to file-name tags and sets parsed to 1.
	 */
	public static void readTrackInfo(final TrackInfo trackInfo) throws Exception {
		InputStream stream = null;
		FileConnection fc = null;
		long fileSize;
		byte[] b = new byte[3458];
		try {
			fc = (FileConnection)Connector.open("file:///" + trackInfo.folder + trackInfo.fileName, Connector.READ_WRITE);
			if(!fc.exists())
				throw new Exception();
			fc.setReadable(true);
			stream = fc.openInputStream();
			fileSize = fc.fileSize();
			// Marks the file start; the tag readers and the frame scan reset to this mark before
			// skipping.
			stream.mark(0);
			int tagSize = Mp3Parser.readId3v2Size(stream);
			// An ID3v1 tag takes priority: ID3v2 frames are read only when the last 128 bytes lack
			// one.
			boolean tagExists = readId3v1Tag(trackInfo, stream, fileSize);
			if(!tagExists)
				readId3v2Tag(trackInfo, stream, tagSize);
			stream.reset();
			stream.skip(tagSize);
			int bytesRead = stream.read(b);
			final StreamInfo streamInfo = new StreamInfo();
			FrameHeader header = findFrameHeader(b, streamInfo);
			// A full buffer without chained headers means more data may follow, so the retry reads
			// from halfway through the audio length, counted from the file start.
			if(!header.found && bytesRead == b.length) {
				stream.reset();
				stream.skip((fileSize - tagSize) / 2);
				stream.read(b);
				header = findFrameHeader(b, streamInfo);
			}
			if(header.found) {
				if (streamInfo.valid && streamInfo.frameCount > 0) {
					// Frame count times coefficient times 8 gives samples. For example, 1000
					// frames with coefficient 144 at 44100 Hz give 1000*144*8/44100, about 26
					// seconds.
					trackInfo.duration = streamInfo.frameCount * samplesPerFrame * 8 / sampleRate;
				} else {
					// Without a VBR header, the first frame's bitrate is taken as constant. Audio
					// bytes between the tags, less the bytes before the first frame, times 8 over
					// bits per second; for example, 4,000,000 bytes at 128 kbit/s give 250
					// seconds.
					long fileStart = 0;
					long fileEnd = 0;
					if(tagExists) {
						fileStart = tagSize;
						fileEnd = fileSize - 128;
					} else {
						fileStart = tagSize;
						fileEnd = fileSize;
					}
					long totalFileSize = fileEnd - fileStart;
					trackInfo.duration = (int)((totalFileSize - header.offset) * 8 / (Mp3Parser.bitrate * 1000));
				}
			}
			if(!header.found)
				return;
			if(streamInfo.valid && streamInfo.frameCount > 0) {
				// Inverts the frame-length formula using the average frame size. For example, 418
				// bytes per frame with no padding, 44100 Hz and coefficient 144 give
				// 418*44100/144000 = 128 kbit/s.
				trackInfo.bitrate = (int)(((float)streamInfo.byteCount / (float)streamInfo.frameCount - paddingSize) * sampleRate / (samplesPerFrame * 1000));
			} else {
				trackInfo.bitrate = Mp3Parser.bitrate;
			}
			trackInfo.sampleRate = sampleRate;
			// Mode 3 is single channel; stereo, joint stereo and dual channel all report stereo.
			trackInfo.channelMode = header.channelMode < 3 ? "stereo" : "mono";
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(stream != null)
					stream.close();
				if(fc != null)
					fc.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			fillTagsFromFileName(trackInfo);
			trackInfo.parsed = 1;
		}

	}
	/**
	 * Requires 11 set sync bits, a non-reserved version and layer, a bitrate index other than 0 or
	 * 15, a sample-rate index other than 3 and an emphasis other than 2. These checks keep the
	 * later table lookups nonzero.
	 */
	private static boolean isFrameSync(byte[] b) {
		if((b[0] & 0xFF) == 0xFF 
			&& (b[1] & 0xE0) == 0xE0 
			&& ((b[1] >> 3) & 3) != 1 
			&& ((b[1] >> 1) & 3) != 0 
			&& (b[2] & 0xF0) != 0xF0 
			&& (b[2] & 0xF0) != 0 
			&& ((b[2] >> 2) & 3) != 3 
			&& (b[3] & 3) != 2) {
			return true;
		}
		return false;
	}

	/**
	 * Version and layer keep their raw two-bit codes so they index the tables directly.
	 */
	private static void decodeHeader(byte[] b, FrameHeader headerInfo) {
		headerInfo.version = (byte)((b[1] >> 3) & 0x3);
		headerInfo.layer = (byte)((b[1] >> 1) & 0x3);
		headerInfo.bitrateIndex = ((b[2] >> 4) & 0xF);
		headerInfo.sampleRateIndex = ((b[2] >> 2) & 0x3);
		headerInfo.padded = ((b[2] >> 1) & 1) == 1;
		headerInfo.channelMode = (byte)((b[3] >> 6) & 0x3);
	}

	/**
	 * Reads b[offset] through b[offset+3], so offset+4 must not exceed b.length.
	 */
	private static boolean isFrameAt(int offset, byte[] b) {
		byte[] hb = new byte[4];
		hb[0] = b[offset++];
		hb[1] = b[offset++];
		hb[2] = b[offset++];
		hb[3] = b[offset++];
		if(isFrameSync(hb)) {
			return true;
		}
		return false;
	}

	/**
	 * Multiplied by bitrate over sample rate, this gives the frame length in bytes.
	 */
	private static short getFrameCoefficient(FrameHeader headerInfo) {
		if (headerInfo.version == 3) { // Version.MPEG_1
			if (headerInfo.layer == 3) { // Layer.LAYER_I
				return 48;
			}
			return 144;
		}
		if (headerInfo.layer == 3) { // Layer.LAYER_I
			return 24;
		}
		if (headerInfo.layer == 2) { // Layer.LAYER_II
			return 144;
		}
		return 72;
	}

	private static short getPaddingSize(FrameHeader headerInfo) {
		if (headerInfo.padded) {
			if (headerInfo.layer == 3) {
				return 4;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * For example, MPEG 1 Layer III at 128 kbit/s and 44100 Hz, padded: 144*128000/44100 = 417.96,
	 * plus 1, truncated to 418 bytes. The inputs are also stored in the static fields.
	 */
	private static int computeFrameLength(FrameHeader headerInfo)
	{
		samplesPerFrame = getFrameCoefficient(headerInfo);
		bitrate = bitrateTable[headerInfo.version][headerInfo.layer][headerInfo.bitrateIndex];
		sampleRate = sampleRateTable[headerInfo.version][headerInfo.sampleRateIndex];
		paddingSize = getPaddingSize(headerInfo);
		return (int) ((samplesPerFrame * bitrate * 1000.0f / sampleRate) + paddingSize);
	}

	/**
	 * offset points at the tag, and the values are big-endian 32-bit. Xing skips the tag and 4
	 * flag bytes, then reads frames and then bytes. VBRI skips the tag, version, delay and quality
	 * (10 bytes), then reads bytes and then frames. Any other tag leaves streamInfo untouched.
	 */
	private static void parseVbrHeader(int offset, byte[] b, StreamInfo streamInfo) {
		String vbrTag = new String(new byte[]{b[offset], b[offset + 1], b[offset + 2], b[offset + 3]});
		if(vbrTag.equals("Xing")) {
			offset += 8;
			streamInfo.valid = true;
			streamInfo.frameCount = ((b[offset] & 0xFF) << 24) 
				| ((b[offset + 1] & 0xFF) << 16) 
				| ((b[offset + 2] & 0xFF) << 8)
				| ((b[offset + 3] & 0xFF) << 0);
			offset += 4;
			streamInfo.byteCount = ((b[offset] & 0xFF) << 24) 
				| ((b[offset + 1] & 0xFF) << 16) 
				| ((b[offset + 2] & 0xFF) << 8)
				| ((b[offset + 3] & 0xFF) << 0);
		} else 
		if(vbrTag.equals("VBRI")) {
			offset += 10;
			streamInfo.valid = true;
			streamInfo.byteCount = ((b[offset] & 0xFF) << 24) 
				| ((b[offset + 1] & 0xFF) << 16) 
				| ((b[offset + 2] & 0xFF) << 8)
				| ((b[offset + 3] & 0xFF) << 0);
			offset += 4;
			streamInfo.frameCount = ((b[offset] & 0xFF) << 24) 
				| ((b[offset + 1] & 0xFF) << 16) 
				| ((b[offset + 2] & 0xFF) << 8)
				| ((b[offset + 3] & 0xFF) << 0);
		}
	}

	/**
	 * Offset from the frame start to the end of the side information, including the 4-byte header.
	 * Side information takes 32 or 17 bytes in MPEG 1 and 17 or 9 otherwise, with single channel
	 * being the smaller.
	 */
	private static short getSideInfoSize(FrameHeader headerInfo) {
		if (headerInfo.version == 3) { // Version.MPEG_1
			if (headerInfo.channelMode != 3) { // Channels.SINGLE
				return 36;
			}
			return 21;
		}
		if (headerInfo.channelMode != 3 ) { // Channels.SINGLE
			return 21;
		}
		return 13;
	}

	/**
	 * Accepts the first position whose computed frame length lands on a second valid header, which
	 * filters out chance sync patterns. Positions stop 1729 bytes before the end, half of the
	 * buffer that readTrackInfo passes. If nothing matches, found stays false.
	 */
	private static FrameHeader findFrameHeader(byte[] b, StreamInfo streamInfo) {
		final FrameHeader firstHeader = new FrameHeader();
		final byte[] hb = new byte[4];
		System.arraycopy(b, 0, hb, 0, hb.length);
		for(int i = 0; i < b.length - 1729; i++) {
			if(isFrameSync(hb)) {
				decodeHeader(hb, firstHeader);
				int offset = i + computeFrameLength(firstHeader);
				if(isFrameAt(offset, b)) {
					firstHeader.found = true;
					firstHeader.offset = i;

					// the VBR header follows the side info of the first frame
					offset = i + getSideInfoSize(firstHeader);
					parseVbrHeader(offset, b, streamInfo);
					return firstHeader;
				}
			}
			// Shifts the window so that hb equals b[i+1] through b[i+4] for the next pass.
			hb[0] = hb[1];
			hb[1] = hb[2];
			hb[2] = hb[3];
			hb[3] = b[i + hb.length];
		}
		return firstHeader;
	}

	/**
	 * Runs only when all three fields are null or all are empty. For example, "Artist - Song.mp3"
	 * has the separator at 6, giving artist "Artist" and title substring(9, 13) = "Song", with the
	 * last four characters dropped. A separator at index 0 is ignored.
	 */
	public static void fillTagsFromFileName(TrackInfo trackInfo) {
		if(
			(trackInfo.title == null && trackInfo.artist == null && trackInfo.album == null)
			||
			("".equals(trackInfo.title) && "".equals(trackInfo.artist) && "".equals(trackInfo.album))
		) {
			int dashIndex = trackInfo.fileName.indexOf("_-_");
			if(dashIndex < 0) dashIndex = trackInfo.fileName.indexOf(" - ");
			if(dashIndex > 0) {
				trackInfo.artist = trackInfo.fileName.substring(0, dashIndex);
				trackInfo.title = trackInfo.fileName.substring(dashIndex + 3, trackInfo.fileName.length() - 4);
			}
		}
	}

	/**
	 * In this layout, "TAG" is followed by three 30-byte fields for title, artist and album.
	 */
	private static boolean readId3v1Tag(TrackInfo trackInfo, InputStream stream, long fileSize) throws Exception {
		stream.reset();
		long skipFrames = fileSize - 128;
		stream.skip(skipFrames);
		byte[] b = new byte[128];
		stream.read(b);
		String s = new String(b);
		if(s.substring(0, 3).equals("TAG")) {
			trackInfo.title = PlayerScreen.fixEncoding(s.substring(3, 33).trim());
			trackInfo.artist = PlayerScreen.fixEncoding(s.substring(33, 63).trim());
			trackInfo.album = PlayerScreen.fixEncoding(s.substring(63, 93).trim());
			return true;
		}
		return false;
	}

	/**
	 * tagSize includes the 10-byte header, so the frame parser receives the body length. Sizes of
	 * 0, or of a million and above, are skipped.
	 */
	private static void readId3v2Tag(TrackInfo trackInfo, InputStream stream, int tagSize) throws Exception {
		if(tagSize > 0 && tagSize < 1000000) {
			parseId3v2Frames(trackInfo, stream, tagSize - 10);
		}
	}

	/**
	 * Consumes the first 10 bytes. The size is syncsafe with seven bits per byte: for example, 00
	 * 00 02 01 gives 2<<7 + 1 = 257, plus 10 = 267.
	 */
	private static int readId3v2Size(InputStream stream) throws Exception {
		int tagSize = 0;
		byte[] b = new byte[10];
		stream.read(b);
		if(!isId3v2Header(b)) {
			return 0;
		}
		tagSize += (b[9] & 0xFF);
		tagSize += (b[8] & 0xFF) << 7;
		tagSize += (b[7] & 0xFF) << 14;
		tagSize += (b[6] & 0xFF) << 21;
		tagSize += 10;
		return tagSize;
	}

	/**
	 * ID3v2/file identifier   "ID3" 49 44 33
	 * ID3v2 version           $03 00      // $ff
	 * ID3v2 flags             %abc00000
	 * ID3v2 size              4 * %0xxxxxxx
	*/
	public static boolean isId3v2Header(byte[] b) {
		if(b[0] != 0x49 || b[1] != 0x44 || b[2] != 0x33) {
			return false;
		}
		if( (b[3] == (byte)0xFF) || (b[4] == (byte)0xFF) ) {
			return false;
		}
		if( ((b[6] & 0xFF) >= 128) || ((b[7] & 0xFF) >= 128) || ((b[8] & 0xFF) >= 128) || ((b[9] & 0xFF) >= 128) ) {
			return false;
		}
		return true;
	}

	/**
	 * Each frame has a 4-byte id, a 4-byte plain big-endian size and 2 flag bytes. Parsing stops
	 * when all three fields are non-null, on a zero size, when fewer than 11 bytes remain, or when
	 * a size runs past the buffer.
	 */
	private static void parseId3v2Frames(TrackInfo trackInfo, InputStream stream, int tagSize) throws Exception {
		int frameSize = 0;
		stream.reset();
		stream.skip(10);
		byte[] b = new byte[tagSize];
		stream.read(b);
		byte[] tb;
		int offset = 0;
		while(offset < b.length) {
			if(trackInfo.album != null && trackInfo.artist != null && trackInfo.title != null) {
				return;
			}
			if((b.length - offset) < 11) {
				return;
			}
			tb = new byte[4];
			tb[0] = b[offset++];
			tb[1] = b[offset++];
			tb[2] = b[offset++];
			tb[3] = b[offset++];
			String frameId = new String(tb);
			tb = new byte[4];
			tb[0] = b[offset++];
			tb[1] = b[offset++];
			tb[2] = b[offset++];
			tb[3] = b[offset++];
			frameSize = 0;
			for (int i = 0; i < tb.length; i++)
			{
				frameSize += (tb[i] & 0xFF) << (8 * (tb.length - i - 1));
			}
			if(frameSize == 0)
				return;
			
			// Skips the two flag bytes.
			offset++;
			offset++;
			if(frameSize < 0 || frameSize > b.length - offset - 1)
				return;
			if(frameId.equals("TPE1")) {
				tb = new byte[frameSize];
				System.arraycopy(b, offset, tb, 0, tb.length);
				// The first content byte is the encoding. Code 3 is decoded as UTF-8 without that
				// byte; other codes go whole through PlayerScreen.fixEncoding, where trim drops a
				// leading 0x00. Code 1 yields an empty string, which still counts as set for the
				// early exit.
				if(tb[0] == 0x03) {
					trackInfo.artist = new String(tb, 1, tb.length - 1, "utf-8").trim();
				} else {
					trackInfo.artist = PlayerScreen.fixEncoding(new String(tb).trim());
				}
				if(tb[0] == 0x01) {
					trackInfo.artist = "";
				}
				offset += tb.length;
			} else
			if(frameId.equals("TIT2")) {
				tb = new byte[frameSize];
				System.arraycopy(b, offset, tb, 0, tb.length);
				if(tb[0] == 0x03) {
					trackInfo.title = new String(tb, 1, tb.length - 1, "utf-8").trim();
				} else {
					trackInfo.title = PlayerScreen.fixEncoding(new String(tb).trim());
				}
				if(tb[0] == 0x01) {
					trackInfo.title = "";
				}
				offset += tb.length;
			} else
			if(frameId.equals("TALB")) {
				tb = new byte[frameSize];
				System.arraycopy(b, offset, tb, 0, tb.length);
				if(tb[0] == 0x03) {
					trackInfo.album = new String(tb, 1, tb.length - 1, "utf-8").trim();
				} else {
					trackInfo.album = PlayerScreen.fixEncoding(new String(tb).trim());
				}
				if(tb[0] == 0x01) {
					trackInfo.album = "";
				}
				offset += tb.length;
			}
			else {
				// Frames other than the three text frames are skipped by their declared size.
				offset += frameSize;
			}
		}
	}
}
