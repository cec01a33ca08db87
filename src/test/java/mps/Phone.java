package mps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MpS as the README's start command does (the x65 profile, the phone file system,
 * the stand-in media player), without a window, over a new phone folder; and writes the
 * small files the tests play and read.
 */
public final class Phone
{
    /**
     * Runs when Phone is first used, so the folder exists and phone.dir is set before start()
     * launches the MIDlet.
     */
    public static final File DIR = newFolder();

    private static File newFolder()
    {
        try
        {
            File dir = Files.createTempDirectory("phone").toFile();
            System.setProperty("phone.dir", dir.getPath());
            return dir;
        }
        catch (IOException e)
        {
            // A checked exception cannot leave a static initialiser, so a failed temp folder makes
            // Phone fail to load.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the MIDlet once; the phone folder may be filled first. */
    public static MmpsPlayer start()
    {
        Headless.main(new String[] {"--impl", "stubs.PhoneFileSystem", "--device", "stubs/x65.xml",
            "--usesystemclassloader", "--propertiesjad", "target/MpS.jad", "mps.MmpsPlayer"});
        final MmpsPlayer midlet = (MmpsPlayer) MIDletBridge.getCurrentMIDlet();
        // Returns only once the player canvas is the current screen, or fails after 10 s.
        waitFor("the player screen", new Check()
        {
            public boolean ok()
            {
                return current(midlet) == midlet.canvas;
            }
        });
        return midlet;
    }

    public static Displayable current(MmpsPlayer midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a button of the x65 profile (SOFT1, SOFT2, SELECT, UP, 5, ...). */
    public static void press(final String name)
    {
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements(); )
        {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name))
            {
                keys.buttonPressed(button, '\0');
                keys.buttonReleased(button, '\0');
                // the key's events are handled before this runs, then the screen change they queued
                for (int round = 0; round < 2; round++)
                {
                    // A one-element array, because the anonymous Runnable can only capture final
                    // locals.
                    final boolean[] handled = new boolean[1];
                    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable()
                    {
                        public void run()
                        {
                            handled[0] = true;
                        }
                    });
                    waitFor("the key " + name, new Check()
                    {
                        public boolean ok()
                        {
                            return handled[0];
                        }
                    });
                }
                return;
            }
        }
        // Names must match a button of the device profile exactly.
        throw new AssertionError("no button " + name);
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 10 s. The timeout's AssertionError is an Error, not an
     * Exception, so it is not wrapped again; an exception from the check fails at once.
     */
    public static void waitFor(String what, Check check)
    {
        long end = System.currentTimeMillis() + 10000;
        try
        {
            while (!check.ok())
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** The file behind a phone path such as 0:/Music/a.mp3, its folders made. */
    public static File file(String phonePath)
    {
        // For example, 0:/Music/a.mp3 becomes DIR/0/Music/a.mp3.
        File f = new File(DIR, phonePath.replace(":/", "/"));
        f.getParentFile().mkdirs();
        return f;
    }

    public static File write(String phonePath, byte[] data) throws IOException
    {
        File f = file(phonePath);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** A PCM WAV file: 16-bit, 8000 Hz, the given channels and seconds of silence. */
    public static File wav(String phonePath, int channels, int seconds) throws IOException
    {
        int rate = 8000;
        // Two bytes per 16-bit sample: one channel gives 16000 bytes a second, so 20 s is 320000
        // data bytes in a 320044-byte file.
        int byteRate = rate * channels * 2;
        int dataSize = byteRate * seconds;
        byte[] b = new byte[44 + dataSize];
        put(b, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        le(b, 4, 36 + dataSize, 4);
        put(b, 8, "WAVEfmt ");
        le(b, 16, 16, 4);
        // Format 1 is PCM; the block align at 32 is the bytes of one sample for all channels.
        le(b, 20, 1, 2);
        le(b, 22, channels, 2);
        le(b, 24, rate, 4);
        le(b, 28, byteRate, 4);
        le(b, 32, channels * 2, 2);
        le(b, 34, 16, 2);
        put(b, 36, "data");
        le(b, 40, dataSize, 4);
        return write(phonePath, b);
    }

    /**
     * An MPEG-1 layer III file, 44100 Hz stereo, 128 kbps frames of silence; before them the
     * given ID3v2 tag bytes (or none), after them an ID3v1 tag when one is given.
     */
    public static File mp3(String phonePath, byte[] id3v2, int frames, String[] id3v1) throws IOException
    {
        int tag = id3v2 == null ? 0 : id3v2.length;
        // 417 = floor(144 * 128000 / 44100), the length of an unpadded 128 kbps, 44100 Hz frame.
        // Each frame holds 1152 samples, about 26 ms, so 2000 frames last about 52 s.
        byte[] b = new byte[tag + frames * 417 + (id3v1 == null ? 0 : 128)];
        if (id3v2 != null)
        {
            System.arraycopy(id3v2, 0, b, 0, tag);
        }
        for (int i = 0; i < frames; i++)
        {
            int at = tag + i * 417;
            // The frame header reads MPEG-1 layer III, no CRC, 128 kbps, 44100 Hz, no padding. The
            // zero fourth byte means stereo, and the zero frame body is silence.
            b[at] = (byte) 0xFF;
            b[at + 1] = (byte) 0xFB;
            b[at + 2] = (byte) 0x90;
        }
        if (id3v1 != null)
        {
            int at = b.length - 128;
            put(b, at, "TAG");
            // Title, artist and album follow "TAG" in 30-byte fields. id3v1 needs at least three
            // strings, and a longer one runs into the next field.
            for (int i = 0; i < 3; i++)
            {
                put(b, at + 3 + i * 30, id3v1[i]);
            }
        }
        return write(phonePath, b);
    }

    /** An ID3v2.3 tag with ISO-8859-1 text frames: pairs of frame id and text. */
    public static byte[] id3v2(String[] frames)
    {
        // A fixed 1024-byte tag. Whatever the frames leave is zero padding, and frames past it
        // overflow the array.
        byte[] b = new byte[1024];
        put(b, 0, "ID3");
        b[3] = 3;
        int at = 10;
        for (int i = 0; i < frames.length; i += 2)
        {
            put(b, at, frames[i]);
            // The size counts the encoding byte too. The frame's text starts after its 10-byte
            // header and a zero encoding byte, which means ISO-8859-1.
            be(b, at + 4, frames[i + 1].length() + 1, 4);
            put(b, at + 11, frames[i + 1]);
            at += 11 + frames[i + 1].length();
        }
        int size = b.length - 10;
        // Sync-safe size, 7 bits per byte: 1014 = 7 * 128 + 118. Two bytes hold sizes below 16384
        // only.
        b[8] = (byte) (size >> 7);
        b[9] = (byte) (size & 0x7F);
        return b;
    }

    public static void put(byte[] b, int at, String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Keeps only the low 8 bits of each char, so only ISO-8859-1 text comes through
            // unchanged.
            b[at + i] = (byte) s.charAt(i);
        }
    }

    public static void le(byte[] b, int at, int value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    public static void be(byte[] b, int at, int value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            b[at + bytes - 1 - i] = (byte) (value >> (8 * i));
        }
    }
}
