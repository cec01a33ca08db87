/*
 * Checks the info read from audio files that Phone writes into 4:/Music/: MP3 through
 * Mp3Parser.readTrackInfo, WAV through WavReader.readInfo, and AAC ADTS through Mp3Reader.load.
 * Each reader fills the title, tags, bitrate, sample rate, channel mode and duration of a
 * TrackInfo. The MIDlet is started once first, so that the emulator and its phone file system are
 * running before any file is opened.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import mps.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackInfoTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start();
    }

    private static TrackInfo mp3(String name) throws Exception
    {
        // Type 1 is MP3. parsed must be 1 afterwards even for a missing file, as missingFiles
        // shows.
        TrackInfo t = new TrackInfo(name, "4:/Music/", (byte) 1);
        Mp3Parser.readTrackInfo(t);
        assertEquals(1, t.parsed);
        return t;
    }

    private static void assertInfo(TrackInfo t, int kbps, int hz, String channels, int seconds)
    {
        assertEquals(kbps, t.bitrate);
        assertEquals(hz, t.sampleRate);
        assertEquals(channels, t.channelMode);
        assertEquals(seconds, t.duration);
    }

    @Test
    public void mp3WithId3v1TagAndConstantBitrate() throws Exception
    {
        // 270 frames of 417 bytes at 128 kbps last 270 × 1152 / 44100 ≈ 7.05 s, which is read as
        // 7. The title fills the whole 30-byte ID3v1 field, so no terminating zero follows it.
        Phone.mp3("4:/Music/v1.mp3", null, 270,
            new String[] {"Sunrise Over The Hills Tonight", "The Testers", "Morning"});
        TrackInfo t = mp3("v1.mp3");
        assertEquals("Sunrise Over The Hills Tonight", t.title);
        assertEquals("The Testers", t.artist);
        assertEquals("Morning", t.album);
        assertInfo(t, 128, 44100, "stereo", 7);
    }

    @Test
    public void cp1251Id3v1TagReadsInCyrillic() throws Exception
    {
        // Phone.put keeps the low byte of each char, so these are the raw bytes 0xCF, 0xF0 and so
        // on. Read as windows-1251 they must give the Cyrillic strings asserted below; for
        // example, 0xCF becomes U+041F.
        Phone.mp3("4:/Music/cyr.mp3", null, 10, new String[] {"\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2",
            "\u00c0\u00f0\u00f2\u00e8\u00f1\u00f2", "\u00c0\u00eb\u00fc\u00e1\u00ee\u00ec"});
        TrackInfo t = mp3("cyr.mp3");
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", t.title);
        assertEquals("\u0410\u0440\u0442\u0438\u0441\u0442", t.artist);
        assertEquals("\u0410\u043b\u044c\u0431\u043e\u043c", t.album);
    }

    @Test
    public void mp3WithId3v2FramesOnly() throws Exception
    {
        // TSSE comes first and holds no title, artist or album, so the reader must pass over it to
        // reach the three frames after it. The second file has only a TPE1 frame.
        byte[] tag = Phone.id3v2(new String[] {"TSSE", "Lavf60", "TIT2", "Title Two", "TPE1", "Artist Two", "TALB", "Album Two"});
        Phone.mp3("4:/Music/v2.mp3", tag, 270, null);
        TrackInfo t = mp3("v2.mp3");
        assertEquals("Title Two", t.title);
        assertEquals("Artist Two", t.artist);
        assertEquals("Album Two", t.album);
        assertInfo(t, 128, 44100, "stereo", 7);
        Phone.mp3("4:/Music/artist.mp3", Phone.id3v2(new String[] {"TPE1", "Solo"}), 10, null);
        assertEquals("Solo", mp3("artist.mp3").artist);
    }

    @Test
    public void mp3WithXingHeaderTakesFramesAndBytesFromIt() throws Exception
    {
        java.io.File f = Phone.mp3("4:/Music/vbr.mp3", null, 30, null);
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        // For MPEG-1 stereo, the Xing header sits after the 4-byte frame header and 32 bytes of
        // side info, at byte 36; flags 3 mean a frame count and a byte count follow. 383 × 1152 /
        // 44100 ≈ 10.005 s gives 10, and 383 × 418 × 8 bits over that time is about 128 kbps. The
        // file's 30 real frames would last under a second.
        Phone.put(b, 36, "Xing");
        Phone.be(b, 40, 3, 4);
        Phone.be(b, 44, 383, 4);
        Phone.be(b, 48, 383 * 418, 4);
        Phone.write("4:/Music/vbr.mp3", b);
        assertInfo(mp3("vbr.mp3"), 128, 44100, "stereo", 10);
    }

    @Test
    public void untaggedMp3TakesArtistAndTitleFromItsName() throws Exception
    {
        Phone.mp3("4:/Music/The Band - Song.mp3", null, 10, null);
        TrackInfo t = mp3("The Band - Song.mp3");
        // The name without .mp3 is split at " - ": the artist is the part before, the title the
        // part after, and the album stays null.
        assertEquals("The Band", t.artist);
        assertEquals("Song", t.title);
        assertNull(t.album);
    }

    @Test
    public void wavMonoAndStereo() throws Exception
    {
        Phone.wav("4:/Music/mono.wav", 1, 3);
        Phone.wav("4:/Music/stereo.wav", 2, 2);
        TrackInfo mono = new TrackInfo("mono.wav", "4:/Music/", (byte) 2);
        TrackInfo stereo = new TrackInfo("stereo.wav", "4:/Music/", (byte) 2);
        WavReader.readInfo(mono);
        WavReader.readInfo(stereo);
        // WAV bitrate is rate × channels × 16 bits: 8000 × 16 gives 128 kbps for mono and 256 for
        // stereo. The data written by Phone.wav starts at byte 44.
        assertInfo(mono, 128, 8000, "mono", 3);
        assertInfo(stereo, 256, 8000, "stereo", 2);
        assertEquals(44, stereo.dataOffset);
        assertEquals(1, stereo.parsed);
        // a LIST chunk before the data
        byte[] w = java.nio.file.Files.readAllBytes(Phone.wav("4:/Music/list.wav", 1, 3).toPath());
        // Inserts a 12-byte LIST chunk (its id, size 4, then INFO) between fmt and data, and
        // updates the RIFF size. The reader must skip this chunk to reach the data at byte 56.
        byte[] b = new byte[w.length + 12];
        System.arraycopy(w, 0, b, 0, 36);
        Phone.put(b, 36, "LIST");
        Phone.le(b, 40, 4, 4);
        Phone.put(b, 44, "INFO");
        System.arraycopy(w, 36, b, 48, w.length - 36);
        Phone.le(b, 4, b.length - 8, 4);
        Phone.write("4:/Music/list.wav", b);
        TrackInfo list = new TrackInfo("list.wav", "4:/Music/", (byte) 2);
        WavReader.readInfo(list);
        assertInfo(list, 128, 8000, "mono", 3);
    }

    @Test
    public void aacAdtsAveragesItsFrames() throws Exception
    {
        // MPEG-2 ADTS, AAC LC, 44100 Hz, 2 channels, 372-byte frames, buffer fullness 0x7FF
        byte[] header = {(byte) 0xFF, (byte) 0xF9, 0x50, (byte) 0x80, 0x2E, (byte) 0x9F, (byte) 0xFC};
        // 302 frames of 1024 samples at 44100 Hz last about 7.01 s. 372 bytes × 8 × 44100 / 1024
        // is about 128 kbps.
        byte[] b = new byte[302 * 372];
        for (int at = 0; at < b.length; at += 372)
        {
            System.arraycopy(header, 0, b, at, header.length);
        }
        Phone.write("4:/Music/a.aac", b);
        TrackInfo t = new TrackInfo("a.aac", "4:/Music/", (byte) 3);
        Mp3Reader.load(t);
        assertInfo(t, 128, 44100, "stereo", 7);
        assertEquals(1, t.parsed);
        // sampling frequency index 8: 16000 Hz
        for (int at = 0; at < b.length; at += 372)
        {
            b[at + 2] = 0x60;
        }
        Phone.write("4:/Music/low.aac", b);
        t = new TrackInfo("low.aac", "4:/Music/", (byte) 3);
        Mp3Reader.load(t);
        assertEquals(16000, t.sampleRate);
    }

    @Test
    public void missingFiles() throws Exception
    {
        // A missing MP3 gives duration 0 without an exception, while missing WAV and AAC files are
        // expected to throw.
        TrackInfo t = mp3("gone.mp3");
        assertEquals(0, t.duration);
        try
        {
            WavReader.readInfo(new TrackInfo("gone.wav", "4:/Music/", (byte) 2));
            fail("a missing WAV is read");
        }
        catch (Exception expected)
        {
        }
        try
        {
            Mp3Reader.load(new TrackInfo("gone.aac", "4:/Music/", (byte) 3));
            fail("a missing AAC is read");
        }
        catch (Exception expected)
        {
        }
    }
}
