/*
 * Drives PlayerScreen directly with MIDP key codes and lifecycle calls, while the emulator's media
 * player plays short WAV and MP3 files made in 4:/P/. Each test loads its own playlist through
 * play, which starts at index 0, then presses keys and checks currentIndex and the player's state,
 * volume and position. The MIDlet, screen and files are shared by the whole class. shuffle is
 * static, so it is reset before each test, and other static fields such as volume are set wherever
 * a test depends on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import mps.MmpsPlayer;
import mps.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The player's keys as PlayerScreen reads them, with the stand-in media player. */
public class PlaybackTest
{
    private static MmpsPlayer midlet;
    private static PlayerScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        midlet = Phone.start();
        screen = midlet.canvas;
        // keys pressed before there is a playlist must not end the event thread
        screen.keyPressed(53);
        screen.keyRepeated(35);
        // Three mono WAVs of 2 s each, and an MP3 of 1000 frames. At 1152 samples per frame and
        // 44100 Hz that is about 26 s, long enough to wind and to resume within.
        for (int i = 1; i <= 3; i++)
        {
            Phone.wav("4:/P/" + i + ".wav", 1, 2);
        }
        Phone.mp3("4:/P/long.mp3", null, 1000, null);
    }

    @Before
    public void stopShuffle()
    {
        // Key 55 toggles shuffle and this class sets no test order. A test that left shuffle on
        // would change which tracks next and previous pick in later tests.
        PlayerScreen.shuffle = false;
    }

    private static void play(String[] names)
    {
        Vector tracks = new Vector();
        for (int i = 0; i < names.length; i++)
        {
            // Type 1 for .mp3 and 2 otherwise, as TrackInfo numbers them; every entry shares the
            // folder 4:/P/.
            tracks.addElement(new TrackInfo(names[i], "4:/P/", names[i].endsWith(".mp3") ? (byte) 1 : (byte) 2));
        }
        screen.loadPlaylist(tracks, 0, 0);
    }

    private static void waitForTrack(final int index)
    {
        Phone.waitFor("track " + index, new Phone.Check()
        {
            public boolean ok()
            {
                // Polls for up to 10 s through Phone.waitFor, until the given index is current and
                // its player has reached STARTED.
                return PlayerScreen.currentIndex == index && screen.mediaPlayer.getState() == Player.STARTED;
            }
        });
    }

    @Test
    public void playPauseNextAndPrevious()
    {
        play(new String[] {"1.wav", "2.wav", "3.wav"});
        assertEquals(Player.STARTED, screen.mediaPlayer.getState());
        // 53 pauses to PREFETCHED and -26 resumes. After that, 54 and -62 each step forward, 52
        // steps back, and two presses of -61 from index 1 end at index 2.
        screen.keyPressed(53);
        assertEquals(Player.PREFETCHED, screen.mediaPlayer.getState());
        screen.keyPressed(-26);
        assertEquals(Player.STARTED, screen.mediaPlayer.getState());
        screen.keyPressed(54);
        assertEquals(1, PlayerScreen.currentIndex);
        screen.keyPressed(-62);
        assertEquals(2, PlayerScreen.currentIndex);
        screen.keyPressed(52);
        assertEquals(1, PlayerScreen.currentIndex);
        screen.keyPressed(-61);
        screen.keyPressed(-61);
        assertEquals(2, PlayerScreen.currentIndex);
    }

    @Test
    public void volumeMuteAndTimeDisplay()
    {
        play(new String[] {"1.wav"});
        PlayerScreen.volume = 50;
        VolumeControl control = (VolumeControl) screen.mediaPlayer.getControl("VolumeControl");
        // Three presses starting from volume 50 reach 100, both in the static field and in the
        // player's VolumeControl. Then 56 and -60 bring the control back to 50.
        screen.keyPressed(50);
        screen.keyPressed(-59);
        screen.keyPressed(50);
        assertEquals(100, PlayerScreen.volume);
        assertEquals(100, control.getLevel());
        screen.keyPressed(56);
        screen.keyPressed(-60);
        assertEquals(50, control.getLevel());
        screen.keyPressed(42);
        assertTrue(control.isMuted());
        screen.keyPressed(42);
        assertFalse(control.isMuted());
        PlayerScreen.timeDisplayMode = 1;
        screen.keyPressed(57);
        screen.keyPressed(57);
        assertEquals(0, PlayerScreen.timeDisplayMode);
    }

    @Test
    public void shuffleGoesBackThroughItsHistory()
    {
        play(new String[] {"1.wav", "2.wav", "3.wav"});
        screen.keyPressed(55);
        assertTrue(PlayerScreen.shuffle);
        screen.keyPressed(54);
        int shuffled = PlayerScreen.currentIndex;
        // With three tracks, the two forward jumps must reach the two tracks other than 0. The two
        // back presses must then retrace them in reverse, ending at the start, index 0.
        assertTrue(shuffled != 0);
        screen.keyPressed(54);
        assertTrue(PlayerScreen.currentIndex != shuffled && PlayerScreen.currentIndex != 0);
        screen.keyPressed(52);
        assertEquals(shuffled, PlayerScreen.currentIndex);
        screen.keyPressed(52);
        assertEquals(0, PlayerScreen.currentIndex);
        screen.keyPressed(55);
        assertFalse(PlayerScreen.shuffle);
    }

    @Test
    public void windingAnMp3PlaysItFromThereAndRestoresTheFile() throws Exception
    {
        File file = Phone.file("4:/P/long.mp3");
        byte[] head = new byte[10];
        play(new String[] {"long.mp3"});
        long full = screen.mediaPlayer.getDuration();
        // Holding 51 for 500 ms is expected to wind forward past 6 s. getDuration, given in
        // microseconds, is expected to drop by more than 5 s, because the track plays on from the
        // wound position.
        screen.keyRepeated(51);
        Thread.sleep(500);
        screen.keyReleased(51);
        int wound = screen.position;
        assertTrue("wound to " + wound, wound > 6);
        assertEquals(Player.STARTED, screen.mediaPlayer.getState());
        assertTrue(screen.mediaPlayer.getDuration() < full - 5000000L);
        FileInputStream in = new FileInputStream(file);
        in.read(head);
        in.close();
        // Phone.mp3 wrote no ID3v2 tag, so the first byte on disk is the frame sync 0xFF. Finding
        // it there after winding shows the file is as it was written.
        assertEquals((byte) 0xFF, head[0]);
        screen.keyRepeated(49);
        Thread.sleep(100);
        screen.keyReleased(49);
        assertTrue(screen.position < wound);
    }

    @Test
    public void aTrackThatCannotBeReadAsItStartsIsSkippedOnce()
    {
        play(new String[] {"1.wav", "2.wav"});
        // Waits up to 10 s until the entry at index 1 reports parsed == 1, before the playlist is
        // changed below.
        Phone.waitFor("the tracks read", new Phone.Check()
        {
            public boolean ok()
            {
                return ((TrackInfo) PlayerScreen.getPlaylist().elementAt(1)).parsed == 1;
            }
        });
        // Turns shuffle on, because @Before left it off. The previous key below then goes back
        // through the shuffle history.
        screen.keyPressed(55);
        PlayerScreen.getPlaylist().insertElementAt(new TrackInfo("gone.wav", "4:/P/", (byte) 2), 1);
        // gone.wav does not exist. Starting it must leave index 1 current, and the previous key
        // must then reach 0 rather than land on the missing entry again.
        screen.startTrack(1, 0);
        assertEquals(1, PlayerScreen.currentIndex);
        screen.keyPressed(52);
        assertEquals(0, PlayerScreen.currentIndex);
    }

    @Test
    public void aTitleWithoutAnArtistIsDrawn() throws Exception
    {
        Phone.mp3("4:/P/title.mp3", Phone.id3v2(new String[] {"TIT2", "Alone"}), 10, null);
        play(new String[] {"title.mp3"});
        // There is no assertion: the test passes if drawing a track whose tag has a title but no
        // artist throws nothing.
        screen.paint(Image.createImage(132, 176).getGraphics());
    }

    @Test
    public void lockedKeysAreIgnored()
    {
        play(new String[] {"1.wav", "2.wav"});
        // A repeated and then released 35 toggles the lock. While locked, 54 leaves the index at 0
        // and -4 leaves the player screen shown. A second hold unlocks, so 54 then reaches index
        // 1.
        screen.keyRepeated(35);
        screen.keyReleased(35);
        screen.keyPressed(54);
        screen.keyPressed(-4);
        assertEquals(0, PlayerScreen.currentIndex);
        assertSame(screen, Phone.current(midlet));
        screen.keyRepeated(35);
        screen.keyReleased(35);
        screen.keyPressed(54);
        assertEquals(1, PlayerScreen.currentIndex);
    }

    @Test
    public void playlistViewMovesPlaysDeletesAndGoesBack()
    {
        play(new String[] {"1.wav", "2.wav", "3.wav"});
        // autoReturn is set false before the view's keys. The asserts check the index after each
        // play, and that after 51, 50 and -1 the list has two entries with 1.wav still first. They
        // also check that 54, pressed after the second 48, gives index 0.
        PlayerScreen.autoReturn = false;
        screen.keyPressed(48);
        screen.keyPressed(56);
        screen.keyPressed(53);
        assertEquals(1, PlayerScreen.currentIndex);
        screen.keyPressed(57);
        screen.keyPressed(-26);
        assertEquals(2, PlayerScreen.currentIndex);
        screen.keyPressed(51);
        screen.keyPressed(50);
        screen.keyPressed(-1);
        assertEquals(2, PlayerScreen.getPlaylist().size());
        assertEquals("1.wav", ((TrackInfo) PlayerScreen.getPlaylist().elementAt(0)).fileName);
        screen.keyPressed(48);
        screen.keyPressed(54);
        assertEquals(0, PlayerScreen.currentIndex);
    }

    @Test
    public void nextTrackStartsAtTheEndAndBrokenTracksAreDropped()
    {
        play(new String[] {"1.wav", "gone.wav", "2.wav", "3.wav"});
        final Player first = screen.mediaPlayer;
        // 1.wav lasts 2 s, well within the 10 s wait. The first player must be CLOSED and a new
        // one STARTED. By then gone.wav has been dropped, leaving three entries with 2.wav at
        // index 1.
        Phone.waitFor("the next track", new Phone.Check()
        {
            public boolean ok()
            {
                return first.getState() == Player.CLOSED && screen.mediaPlayer.getState() == Player.STARTED;
            }
        });
        assertEquals(1, PlayerScreen.currentIndex);
        assertEquals("2.wav", ((TrackInfo) PlayerScreen.getPlaylist().elementAt(1)).fileName);
        assertEquals(3, PlayerScreen.getPlaylist().size());
    }

    @Test
    public void pausedByThePhoneOrCoveredItStopsAndResumes() throws Exception
    {
        play(new String[] {"long.mp3"});
        // Starts long.mp3 at second 12, so the resume can be checked against a position of at
        // least 10 s.
        screen.startTrack(0, 12);
        screen.hideNotify();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(Player.CLOSED, screen.mediaPlayer.getState());
        Player paused = screen.mediaPlayer;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(1500);
        // For 1.5 s after startApp the screen still holds the same closed player. waitForTrack
        // then expects track 0 to be running again, near the position where it stopped.
        assertSame(paused, screen.mediaPlayer);
        waitForTrack(0);
        assertTrue(screen.position >= 10);

        // Showing an Alert covers the screen, and the player is expected to close. Showing the
        // screen again is expected to start a different Player object.
        Display.getDisplay(midlet).setCurrent(new Alert("call"));
        Phone.waitFor("the player stopped", new Phone.Check()
        {
            public boolean ok()
            {
                return screen.mediaPlayer.getState() == Player.CLOSED;
            }
        });
        Player covered = screen.mediaPlayer;
        Display.getDisplay(midlet).setCurrent(screen);
        waitForTrack(0);
        assertNotSame(covered, screen.mediaPlayer);

        // covered again before the resume, then shown
        screen.hideNotify();
        screen.showNotify();
        screen.hideNotify();
        screen.showNotify();
        // Right after the second showNotify the player is still CLOSED; it is expected to start
        // within the 10 s wait.
        assertEquals(Player.CLOSED, screen.mediaPlayer.getState());
        waitForTrack(0);
    }
}
