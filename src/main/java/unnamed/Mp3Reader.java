/*
 * Reads title, artist and album from a file's ID3v1 or ID3v2 tag and derives sample rate, bitrate,
 * channel mode and duration from AAC audio (ADIF or ADTS) that follows any ID3v2 header. load
 * opens the file, marks the stream start and tries ID3v1 first, falling back to ID3v2; both paths
 * measure the ID3v2 header and then call readAudioHeader. Most helpers seek by resetting to the
 * start mark and skipping, so their offsets count from file start. The static fileLength is set by
 * load and read by the ID3v1 seek and the duration formulas.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

public final class Mp3Reader {
	/**
	 * Indexed by the 4-bit sampling-frequency index from the AAC headers; indexes 12 to 15 give 0.
	 */
	private static int[] sampleRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 0, 0, 0, 0 };
	/**
	 * Set by each load and overwritten by the next one.
	 */
	private static long fileLength = 0;

	/**
	 * track.parsed is set and file-name tags are filled in the finally block, so this happens even
	 * when reading fails; any error is printed and rethrown as a plain Exception.
	 */
	public static void load(TrackInfo track) throws Exception {
		FileConnection fs = null;
		DataInputStream dis = null;

		try {
			fs = (FileConnection)Connector.open("file:///" + track.folder + track.fileName);
			fileLength = fs.fileSize();

			if (fs.exists() && fs.canRead()) {
				fs.setReadable(true);
				dis = fs.openDataInputStream();
			} else
				throw new Exception();

			// Marks byte 0 so every later reset() returns to the file start.
			dis.mark(0);

			// A found ID3v1 tag also triggers the audio-header read, so ID3v2 frames are parsed
			// only when no ID3v1 tag exists.
			if (!readId3v1(track, dis))
				// не ID3v1, начинаем читать с первого байта
				readId3v2(track, dis);

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception();
		} finally {
			if (dis != null)
				dis.close();
			if (fs != null)
				fs.close();
			Mp3Parser.fillTagsFromFileName(track);
			track.parsed = 1;
		}
	}

	private static void readId3v2(TrackInfo track, DataInputStream dis) throws Exception {
		
		int tagSize = readId3v2Size(dis);
		
		// Sizes of 0 (no ID3v2 header) or 1,000,000 and over skip frame parsing, but the audio
		// header is still read at that offset.
		if (tagSize > 0 && tagSize < 1000000)
			parseId3v2Frames(track, dis, tagSize);		

		readAudioHeader(track, dis, tagSize);
	}
	
	private static void parseId3v2Frames(TrackInfo track, DataInputStream dis, int tagSize) throws Exception {
		byte[] tag = new byte[tagSize];

		// Reads from where readId3v2Size left the stream, just past the 10-byte header.
		dis.read(tag);

		int offset = 0;
		int tagLength = tag.length;

		// Stops early once all three text fields are set, so frames after them are not scanned.
		while (offset < tagLength) {
			// пока не прочитаем теги
			if (track.album != null && track.artist != null && track.title != null)
				break;

			if (tagLength - offset < 11)
				// меньше минимального 10-байтного заголовка
				break;

			String frameName = new String(new byte[] { tag[offset++], tag[offset++], tag[offset++], tag[offset++] });

			byte[] frameSize = new byte[4];
			frameSize[0] = tag[offset++];
			frameSize[1] = tag[offset++];
			frameSize[2] = tag[offset++];
			frameSize[3] = tag[offset++];

			// размер тега
			long length = 0;
			for (int i = 0; i < frameSize.length; i++) {
				// Big-endian with 8 bits per byte: bytes 00 00 01 02 give 258. A first byte of
				// 0x80 or more makes the int shift negative, which the length < 0 check below
				// stops.
				length += (long)((frameSize[i] & 0xff) << (8 * (frameSize.length - i - 1)));
			}

			// уходим с пустым тегом (кроме заголовка), все ID3v2 кончились
			if (length == 0)
				break;

			// Skips the two flag bytes; offset now points at the frame body.
			offset += 2; // состояние тега

			// размер кадра выходит за пределы тега
			if (length < 0 || length > tagLength - offset)
				break;

			if (frameName.equals("TPE1")) {
				byte[] buffer = new byte[(int)length];
				System.arraycopy(tag, offset, buffer, 0, buffer.length);
				// The body, including any leading encoding byte, is decoded with the platform
				// default charset before trimming.
				track.artist = PlayerScreen.fixEncoding(new String(buffer).trim());
				offset += buffer.length;

			} else if (frameName.equals("TIT2")) {
				byte[] buffer = new byte[(int)length];
				System.arraycopy(tag, offset, buffer, 0, buffer.length);
				track.title = PlayerScreen.fixEncoding(new String(buffer).trim());
				offset += buffer.length;

			} else if (frameName.equals("TALB")) {
				byte[] buffer = new byte[(int)length];
				System.arraycopy(tag, offset, buffer, 0, buffer.length);
				track.album = PlayerScreen.fixEncoding(new String(buffer).trim());
				offset += buffer.length;

			} else
				offset += length;
		}
	}		

	private static boolean readId3v1(TrackInfo track, DataInputStream dis) throws Exception {
		boolean readed = false;

		// Jumps to the last 128 bytes, where an ID3v1 tag sits.
		dis.skip(fileLength - 128); // читаем с конца
		byte[] buffer = new byte[128]; // длина стандартного ID3v1
		dis.read(buffer);

		String tag = new String(buffer);
		String sTag = tag.substring(0, 3);
		if (sTag.equals("TAG")) {
			// Fixed 30-byte fields: title at 3, artist at 33, album at 63.
			track.title = PlayerScreen.fixEncoding(tag.substring(3, 33).trim());
			track.artist = PlayerScreen.fixEncoding(tag.substring(33, 63).trim());
			track.album = PlayerScreen.fixEncoding(tag.substring(63, 93).trim());
			readed = true;

			// Even with ID3v1 present, any ID3v2 header at the start still sets where audio
			// begins.
			int tagSize = readId3v2Size(dis);
			readAudioHeader(track, dis, tagSize);
		}

		return readed;
	}

	private static int readId3v2Size(DataInputStream dis) {
		int tagSize = 0;
		byte[] header = new byte[10]; // длина стандартного ID3v2

		try {
			// On an IOException the header stays all zeros and the size returned is 0.
			dis.reset(); // читаем сначала потока (mark 0)
			dis.read(header);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (Mp3Parser.isId3v2Header(header)) {
			// в стандартном ID3v2 бывает расширенный заголовок
			int addHeaderLength = (header[5] & 0x10) == 0x10 ? 10 : 0;
			// Syncsafe size of 7 bits per byte plus the 10-byte header: bytes 00 00 02 01 give
			// 2*128+1+10 = 267, plus 10 more when flag bit 0x10 of byte 5 is set.
			tagSize = 10 + addHeaderLength + (header[9] & 0xff) + ((header[8] & 0xff) << 7) + ((header[7] & 0xff) << 14)
					+ ((header[6] & 0xff) << 21);
		}

		return tagSize;
	}

	/**
	 * Types other than 1 or 2 leave the audio fields untouched; tagSize is stored in every case.
	 */
	private static void readAudioHeader(TrackInfo track, DataInputStream dis, int startOffset) throws Exception {
		
		// тип потока определяется по данным сразу после ID3v2
		byte streamType = detectAacType(dis, startOffset);
		
		if (streamType == 1)
			// ADIF
			parseAdifHeader(track, dis, startOffset);
		
		if (streamType == 2)
			// ADTS
			parseAdtsFrames(track, dis, startOffset);
		
		track.tagSize = startOffset;
	}
	
	/**
	 * Returns 1 for the ASCII magic ADIF, 2 when the first 12 bits are all ones, else 0.
	 */
	private static byte detectAacType(DataInputStream dis, int startOffset) throws Exception {
		byte streamType = 0;
		byte[] fullWord = new byte[4];
		
		dis.reset();
		dis.skip(startOffset);
		dis.read(fullWord);
				
		if (new String(fullWord).equals("ADIF"))
			streamType = 1;
		
		else if ((fullWord[0] & 0xff) == 0xff && (fullWord[1] & 0xf0) == 0xf0)
			streamType = 2;
			
		return streamType;
	}
	
	/**
	 * Takes 4 bytes big-endian, drops the bits before bitPosition, then keeps the top count bits.
	 * For bitPosition 13 and count 4: skip 1 byte, shift left 5, shift right 28. bitPosition % 8
	 * plus count must not exceed 32.
	 */
	private static int readBits(DataInputStream dis, int bitPosition, int count) throws Exception {
		dis.reset(); // к началу потока
		dis.skip(bitPosition / 8); // к байту с нужным битом

		int fullWord = dis.readInt();
		int nextBitPosition = bitPosition % 8;
		fullWord <<= nextBitPosition;
		fullWord >>>= (32 - count);

		return fullWord;
	}
	
	private static void parseAdifHeader(TrackInfo track, DataInputStream dis, int startOffset) throws Exception {
		int bitPosition = 0;
		
		// Skips the 32-bit ADIF magic.
		bitPosition = startOffset * 8 + 32; // остаёмся на 32 (начало блока)
		int cnt = 1;
		
		// A 0 bit moves 3 bits ahead, a 1 bit moves 75, passing the optional 72-bit field.
		if (readBits(dis, bitPosition, cnt) == 0)
			// в самом начале 3 бита, если 0, то идём 3 дальше
			bitPosition += 3;
		else
			// иначе 75, если 1
			bitPosition += 75;
		
		cnt = 1;
		byte bitStreamType = readBits(dis, bitPosition, cnt) == 0 ? (byte)1 : (byte)2;
		bitPosition += cnt;
		
		cnt = 23;
		// Bitrate is in bits per second; track.bitrate stores it in thousands.
		int averageBitRate = readBits(dis, bitPosition, cnt);
		track.bitrate = averageBitRate / 1000;
		
		// Type 1 skips 51 bits and type 2 skips 31, measured from the start of the bitrate field.
		if (bitStreamType == 1) {
			cnt = 51;
			bitPosition += cnt;
		} else {
			cnt = 31;
			bitPosition += cnt;
		}
		
		bitPosition += 2;
		
		cnt = 4;
		track.sampleRate = sampleRates[readBits(dis, bitPosition, cnt)];
		bitPosition += cnt;

		byte uniqueChannelsCount = 0;
		
		cnt = 4;
		uniqueChannelsCount += readBits(dis, bitPosition, cnt);
		bitPosition += cnt;
		
		cnt = 4;
		uniqueChannelsCount += readBits(dis, bitPosition, cnt);
		bitPosition += cnt;
		
		cnt = 4;
		uniqueChannelsCount += readBits(dis, bitPosition, cnt);
		bitPosition += cnt;
		
		// The sum of the three 4-bit counts and the 2-bit count is the channel count; only 1 and 2
		// get a name.
		cnt = 2;
		uniqueChannelsCount += readBits(dis, bitPosition, cnt);
		
		track.channelMode = uniqueChannelsCount == 1 ? "mono" : uniqueChannelsCount == 2 ? "stereo" : "";
		
		// Seconds = audio bits / bitrate: 1,000,000 bytes at 128000 bps give 8,000,000 / 128000 =
		// 62.
		if (averageBitRate != 0)
			track.duration = (int)((8L * (fileLength - startOffset)) / averageBitRate);
	}

	/**
	 * Walks up to 1000 consecutive frames from startOffset, summing their lengths in frameLength.
	 * It stops early at a bad sync word, at a buffer-fullness value other than 0x7FF, or at end of
	 * file.
	 */
	private static void parseAdtsFrames(TrackInfo track, DataInputStream dis, int startOffset) throws Exception {
		int bitPosition = 0;
		int frameCount = 0;
		int frameLength = 0;
		
		long avarageBitRate;
		int samplesPerSecond = 0;
		
		do {
			// Counted before the sync check, so a frame that fails the check is still counted and
			// frameCount is at least 1.
			frameCount++;
			int cnt = 12;
			bitPosition = (startOffset + frameLength) * 8; // начало очередного кадра
			int fullWord = readBits(dis, bitPosition, cnt);

			// 12-битное синхрослово
			if ((fullWord & 0xfff) != 4095)
				break;

			// сдвигаем
			bitPosition += cnt;
			
			// ADTS (MPEG-4/2)
			int mpegTimes = 2;
			cnt = 1;
			
			// ID bit 0 selects the longer (9-bit) skip after the channel field, 1 the shorter
			// (7-bit) one.
			if (readBits(dis, bitPosition, cnt) == 0)
				mpegTimes = 2;
			else
				mpegTimes = 1;

			cnt = 4; // ID + layer + защита от ошибок
			// Passes ID, layer, protection and the 2-bit profile, landing on the
			// sampling-frequency index.
			bitPosition += cnt + 2; // + профиль
			
			cnt = 4;
			samplesPerSecond = sampleRates[readBits(dis, bitPosition, cnt)];
			// Skips the index and one more bit to reach the 3-bit channel configuration.
			bitPosition += cnt + 1;
			
			cnt = 3;
			byte uniqueChannelsCount = (byte)readBits(dis, bitPosition, cnt);
			track.channelMode = uniqueChannelsCount == 1 ? "mono" : uniqueChannelsCount == 2 ? "stereo" : "";
			bitPosition += (mpegTimes == 2 ? 9 : 7);
			
			cnt = 13;
			// The 13-bit frame length includes the header; summing it gives the next frame's
			// start.
			frameLength += readBits(dis, bitPosition, cnt);
			bitPosition += cnt;
			
			cnt = 11;
			fullWord = readBits(dis, bitPosition, cnt);
			
			if ((fullWord & 0x7ff) != 2047)
				// заполненность буфера не 0x7FF - прекращаем
				break;
			
		} while (frameCount != 1000 && fileLength > startOffset + frameLength);

		// Each AAC frame holds 1024 samples: 100 frames of 40000 bytes total at 44100 Hz give
		// 8*44100*40000 / 102400 = 137812 bps, stored as 137.
		avarageBitRate = (8L * samplesPerSecond * frameLength) / (1024 * frameCount);
		track.sampleRate = samplesPerSecond;
		track.bitrate = (int)(avarageBitRate / 1000);

		if (avarageBitRate != 0) {
			track.duration = (int)((8L * (fileLength - startOffset)) / avarageBitRate);
		}
	}
}
