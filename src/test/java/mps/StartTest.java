/*
 * Starts MpS over an empty phone folder, then checks the first screen, a round trip of the
 * settings through MpS.db, and the exit. The tests run in name order, so the settings round trip
 * runs first, the screen check second, and the exit last; the exit ends the MIDlet, so it must
 * come after the others.
 */
package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.PlayerScreen;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    private static MmpsPlayer midlet;

    @BeforeClass
    public static void start()
    {
        midlet = Phone.start();
    }

    @Test
    public void startsOnThePlayerScreenWithNoPlaylist()
    {
        assertSame(midlet.canvas, Phone.current(midlet));
        assertEquals(0, PlayerScreen.getPlaylist().size());
        assertEquals("0:/Misc/MpS/", MmpsPlayer.dataFolder);
    }

    @Test
    public void settingsComeBackAtTheNextStart() throws Exception
    {
        // Every field gets a value unlike the reset values below, so each assert proves
        // loadSettings restored it. 300 and 1234 do not fit in one byte, and -5 is negative.
        PlayerScreen.volume = 75;
        PlayerScreen.muted = true;
        PlayerScreen.shuffle = true;
        PlayerScreen.timeDisplayMode = 2;
        PlayerScreen.currentIndex = 300;
        PlayerScreen.textColor = new int[] {1, 2, 250};
        PlayerScreen.timeZoneOffset = -5;
        PlayerScreen.saveExitTime = true;
        PlayerScreen.exitPosition = 1234;
        PlayerScreen.scrollingTitles = true;
        PlayerScreen.autoReturn = false;
        PlayerScreen.highlightColor = new int[] {10, 20, 30};
        PlayerScreen.playFrom = 1;
        PlayerScreen.skinFile = "night.png";
        MmpsPlayer.saveSettings();
        File db = Phone.file("0:/Misc/MpS/MpS.db");
        assertEquals(100, db.length());

        PlayerScreen.volume = 50;
        PlayerScreen.muted = false;
        PlayerScreen.shuffle = false;
        PlayerScreen.timeDisplayMode = 0;
        PlayerScreen.currentIndex = 0;
        PlayerScreen.textColor = new int[] {0, 226, 0};
        PlayerScreen.timeZoneOffset = 0;
        PlayerScreen.saveExitTime = false;
        PlayerScreen.exitPosition = 0;
        PlayerScreen.scrollingTitles = false;
        PlayerScreen.autoReturn = true;
        PlayerScreen.highlightColor = new int[] {255, 128, 64};
        PlayerScreen.playFrom = 2;
        PlayerScreen.skinFile = null;
        // Reads back the 100-byte file just written, into fields that now hold other values.
        MmpsPlayer.loadSettings();

        assertEquals(75, PlayerScreen.volume);
        assertTrue(PlayerScreen.muted);
        assertTrue(PlayerScreen.shuffle);
        assertEquals(2, PlayerScreen.timeDisplayMode);
        assertEquals(300, PlayerScreen.currentIndex);
        assertEquals(250, PlayerScreen.textColor[2]);
        assertEquals(1, PlayerScreen.textColor[0]);
        assertEquals(-5, PlayerScreen.timeZoneOffset);
        assertTrue(PlayerScreen.saveExitTime);
        assertEquals(1234, PlayerScreen.exitPosition);
        assertTrue(PlayerScreen.scrollingTitles);
        assertTrue(!PlayerScreen.autoReturn);
        assertEquals(30, PlayerScreen.highlightColor[2]);
        // This test never sets frameColor; the load is expected to leave it at 211, 183, 154.
        assertArrayEquals(new int[] {211, 183, 154}, PlayerScreen.frameColor);
        assertEquals(1, PlayerScreen.playFrom);
        assertEquals("night.png", PlayerScreen.skinFile);
    }

    @Test
    public void thenExitWithNothingPlayedSavesTheSettingsAndEnds()
    {
        File db = Phone.file("0:/Misc/MpS/MpS.db");
        // The file is deleted first, so a 100-byte file found after quit can only come from quit
        // saving the settings. A null MIDlet context shows the emulator has ended the MIDlet.
        db.delete();
        midlet.quit();
        assertEquals(100, db.length());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
