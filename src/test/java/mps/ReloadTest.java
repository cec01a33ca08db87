/*
 * Checks which playlist MpS opens when it starts. It writes two tracks, two playlists, a config
 * naming the last playlist and a settings record into the phone folder, starts the MIDlet once,
 * then calls startApp again with other inputs. The class-wide midlet and PlayerScreen's static
 * fields carry over from test to test, so the alphabetical run order set by the annotation is part
 * of each test's setup.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.PlayerScreen;
import unnamed.TrackInfo;

/** What MpS opens at the start: the last playlist (MpS.cfg) or a playlist on the command line. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReloadTest
{
    private static MmpsPlayer midlet;

    /**
     * Builds playlist bytes from the paths: for each path, a zero byte, a length byte and then the
     * path's characters. For example, "4:/R/2.mp3" gives 00 0A followed by ten bytes. For ASCII
     * paths shorter than 256 characters, this is the layout DataOutputStream.writeUTF produces.
     */
    private static byte[] playlist(String[] paths)
    {
        byte[] b = new byte[0];
        for (int i = 0; i < paths.length; i++)
        {
            byte[] entry = new byte[2 + paths[i].length()];
            entry[1] = (byte) paths[i].length();
            Phone.put(entry, 2, paths[i]);
            byte[] all = new byte[b.length + entry.length];
            System.arraycopy(b, 0, all, 0, b.length);
            System.arraycopy(entry, 0, all, b.length, entry.length);
            b = all;
        }
        return b;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.wav("4:/R/1.wav", 1, 20);
        Phone.mp3("4:/R/2.mp3", null, 2000, null);
        Phone.write("4:/R/list.plt", playlist(new String[] {"4:/R/1.wav", "4:/R/2.mp3"}));
        Phone.write("4:/R/cmd.plt", playlist(new String[] {"4:/R/2.mp3"}));
        Phone.write("0:/Misc/MpS/MpS.cfg", "4:/R/list.plt".getBytes());
        // A 100-byte settings record. Byte 19 holds 8, the length of gone.png, which is written
        // from byte 20. No file of that name is created, and the last test relies on that.
        byte[] settings = new byte[100];
        settings[0] = 50;
        settings[5] = 1;
        settings[18] = 1;
        settings[19] = 8;
        Phone.put(settings, 20, "gone.png");
        Phone.write("0:/Misc/MpS/MpS.db", settings);
        midlet = Phone.start();
    }

    private static void assertPlaying(String list, int index, String file)
    {
        assertEquals(list, PlayerScreen.playlistPath);
        assertEquals(index, PlayerScreen.currentIndex);
        assertEquals(file, ((TrackInfo) PlayerScreen.getPlaylist().elementAt(index)).fileName);
        // 400 is the value of Player.STARTED.
        assertEquals(400, midlet.canvas.mediaPlayer.getState());
    }

    @Test
    public void atStartPlayFromFirstReloadsTheLastPlaylistAtItsFirstTrack()
    {
        assertEquals(1, PlayerScreen.playFrom);
        assertEquals(2, PlayerScreen.getPlaylist().size());
        assertPlaying("4:/R/list.plt", 0, "1.wav");
    }

    @Test
    public void thenACommandLinePlaylistIsOpenedInstead() throws Exception
    {
        // A Siemens-style backslash path; the expected path below is the same with forward
        // slashes. The property is cleared right after startApp so that later starts do not open
        // it again.
        System.setProperty("phone.commandline", "4:\\R\\cmd.plt");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        System.clearProperty("phone.commandline");
        assertEquals(1, PlayerScreen.getPlaylist().size());
        assertPlaying("4:\\R\\cmd.plt".replace('\\', '/'), 0, "2.mp3");
    }

    @Test
    public void thenPlayFromLastWithSavedExitTimeReloadsAtTheTrackAndItsSecond() throws Exception
    {
        // Restarts at index 1 and second 30. 2.mp3 has 2000 frames of 1152 samples at 44100 Hz,
        // about 52 s, so 30 s lies inside it; the assert allows one second of slack.
        PlayerScreen.playFrom = 0;
        PlayerScreen.currentIndex = 1;
        PlayerScreen.saveExitTime = true;
        PlayerScreen.exitPosition = 30;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertPlaying("4:/R/list.plt", 1, "2.mp3");
        assertTrue(midlet.canvas.position >= 29);
    }

    @Test
    public void thenTheStandardSkinStandsInForAMissingOne()
    {
        // There is no assertion: the test passes if painting into a 132x176 image throws nothing.
        midlet.canvas.paint(Image.createImage(132, 176).getGraphics());
    }
}
