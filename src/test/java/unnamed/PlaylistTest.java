package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mps.MmpsPlayer;
import mps.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Options > New, Add, Save and Load playlist, Setup and About, with the x65 profile's keys. */
public class PlaylistTest
{
    private static MmpsPlayer midlet;
    private static PlayerScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        midlet = Phone.start();
        screen = midlet.canvas;
        Phone.wav("4:/L/b.wav", 1, 20);
        Phone.wav("4:/L/Sub/s.wav", 1, 20);
        Phone.mp3("4:/L/a.mp3", null, 2000, null);
        InputStream skin = PlaylistTest.class.getResourceAsStream("/mps/skin.png");
        byte[] png = new byte[20000];
        Phone.write("0:/Pictures/navy.png", java.util.Arrays.copyOf(png, skin.read(png)));
    }

    @Before
    public void fromTheLastFolder()
    {
        PlayerScreen.browserPath = "4:/L/";
    }

    /** Options (right soft key), then the item with that text. */
    private static void option(String item) throws Exception
    {
        Phone.press("SOFT2");
        assertSame(screen.optionsList, Phone.current(midlet));
        for (int i = 0; i < screen.optionsList.size(); i++)
        {
            if (screen.optionsList.getString(i).equals(item))
            {
                screen.optionsList.setSelectedIndex(i, true);
                Phone.press("SELECT");
                return;
            }
        }
        throw new AssertionError("no option " + item);
    }

    /** Moves the file browser's cursor to an entry and presses a key on it. */
    private static void choose(String entry, String key) throws Exception
    {
        assertSame(FileBrowser.list, Phone.current(midlet));
        for (int i = 0; i < FileBrowser.list.size(); i++)
        {
            if (FileBrowser.list.getString(i).equals(entry))
            {
                FileBrowser.list.setSelectedIndex(i, true);
                Phone.press(key);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String names()
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < PlayerScreen.getPlaylist().size(); i++)
        {
            b.append(((TrackInfo) PlayerScreen.getPlaylist().elementAt(i)).fileName).append(' ');
        }
        return b.toString().trim();
    }

    private static void playing(String names)
    {
        assertSame(screen, Phone.current(midlet));
        assertEquals(names, names());
        assertEquals(400, screen.mediaPlayer.getState());
    }

    @Test
    public void newPlaylistWalksTheDisksAndOpensAFolderWithItsSubfolders() throws Exception
    {
        PlayerScreen.browserPath = "";
        option("New playlist...");
        choose("Disk 4:/", "SELECT");
        choose("L/", "SELECT");
        choose("..", "SOFT2");
        playing("s.wav a.mp3 b.wav");
    }

    @Test
    public void tracksMarkedWithSelectOpenTogether() throws Exception
    {
        option("New playlist...");
        choose("b.wav", "SOFT2");
        choose("a.mp3", "SOFT2");
        choose("a.mp3", "SELECT");
        playing("b.wav a.mp3");
    }

    @Test
    public void savedPlaylistsLoadBackAndAddedTracksJoinTheirFile() throws Exception
    {
        option("New playlist...");
        choose("Sub/", "SOFT2");
        option("Save playlist...");
        ((TextBox) Phone.current(midlet)).setString("mix");
        Phone.press("SOFT2");
        choose("..", "SOFT2");
        byte[] plt = Files.readAllBytes(Phone.file("4:/L/mix.plt").toPath());
        assertArrayEquals(("\u0000\u000e4:/L/Sub/s.wav").getBytes("utf-8"), plt);

        option("Save playlist...");
        ((TextBox) Phone.current(midlet)).setString("mix.m3u");
        Phone.press("SOFT2");
        choose("..", "SOFT2");
        File m3u = Phone.file("4:/L/mix.m3u");
        assertEquals("#EXTM3U\r\n4:\\L\\Sub\\s.wav\r\n", new String(Files.readAllBytes(m3u.toPath()), "utf-8"));

        option("New playlist...");
        choose("b.wav", "SELECT");
        option("Load playlist...");
        choose("mix.plt", "SELECT");
        playing("s.wav");
        assertEquals("4:/L/mix.plt", new String(Files.readAllBytes(Phone.file("0:/Misc/MpS/MpS.cfg").toPath())));

        option("Add to playlist...");
        choose("b.wav", "SELECT");
        Phone.waitFor("the added track", new Phone.Check()
        {
            public boolean ok()
            {
                return names().equals("s.wav b.wav");
            }
        });
        Vector back = FileBrowser.readBinaryPlaylist("4:/L/mix.plt");
        assertEquals(2, back.size());
        assertEquals("4:/L/", ((TrackInfo) back.elementAt(1)).folder);
        assertEquals("s.wav", ((TrackInfo) FileBrowser.readM3uPlaylist("4:/L/mix.m3u").elementAt(0)).fileName);
        // bare line feeds, and a last line with no line break
        Phone.write("4:/L/lf.m3u", "#EXTM3U\n4:\\L\\b.wav\n4:\\L\\a.mp3".getBytes());
        Vector lf = FileBrowser.readM3uPlaylist("4:/L/lf.m3u");
        assertEquals(2, lf.size());
        assertEquals("a.mp3", ((TrackInfo) lf.elementAt(1)).fileName);
    }

    @Test
    public void aFolderThatCannotBeReadListsItsParentAndSavesNothingThere() throws Exception
    {
        option("New playlist...");
        choose("b.wav", "SELECT");
        Phone.write("0:/Misc/MpS/MpS.cfg", "4:/L/x.plt".getBytes());
        PlayerScreen.browserPath = "4:/Gone/";
        option("Save playlist...");
        Phone.press("SOFT2");
        assertEquals(1, FileBrowser.list.size());
        choose("..", "SOFT2");
        assertSame(screen, Phone.current(midlet));
        assertEquals("4:/L/x.plt", new String(Files.readAllBytes(Phone.file("0:/Misc/MpS/MpS.cfg").toPath())));
    }

    @Test
    public void anEmptyPlaylistNameSavesNothing() throws Exception
    {
        option("New playlist...");
        choose("b.wav", "SELECT");
        option("Save playlist...");
        TextBox name = (TextBox) Phone.current(midlet);
        name.setString(" ");
        Phone.press("SOFT2");
        assertSame(name, Phone.current(midlet));
        assertFalse(Phone.file("4:/L/ .plt").exists());
        Phone.press("SOFT1");
        assertSame(screen, Phone.current(midlet));
    }

    @Test
    public void playlistFilesThatCannotBeRead() throws Exception
    {
        Phone.write("4:/L/short.plt", new byte[] {0, 7, '4', ':', '/', 'a'});
        Phone.write("4:/L/plain.m3u", "4:\\L\\b.wav\r\n4:\\L\\a.mp3\r\n".getBytes());
        assertEquals(0, FileBrowser.readBinaryPlaylist("4:/L/none.plt").size());
        assertEquals(0, FileBrowser.readBinaryPlaylist("4:/L/short.plt").size());
        assertEquals(0, FileBrowser.readM3uPlaylist("4:/L/none.m3u").size());
        assertEquals(0, FileBrowser.readM3uPlaylist("4:/L/plain.m3u").size());

        Phone.write("4:/L/mixed.plt", "\u0000\n4:/L/b.wav\u0000\n4:/L/r.mid\u0000\n4:/L/a.mp3".getBytes());
        Vector mixed = FileBrowser.readBinaryPlaylist("4:/L/mixed.plt");
        assertEquals(2, mixed.size());
        assertEquals("b.wav", ((TrackInfo) mixed.elementAt(0)).fileName);
        assertEquals("a.mp3", ((TrackInfo) mixed.elementAt(1)).fileName);
    }

    @Test
    public void setupAppliesItsSettingsAndKeepsThem() throws Exception
    {
        option("Setup");
        Form form = (Form) Phone.current(midlet);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((TextField) form.get(1)).setString("255000128");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(15, true);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(6)).setSelectedIndex(0, true);
        Phone.press("SOFT2");
        assertSame(screen, Phone.current(midlet));

        PlayerScreen.skinFile = null;
        PlayerScreen.textColor = new int[] {0, 0, 0};
        MmpsPlayer.loadSettings();
        assertEquals("navy.png", PlayerScreen.skinFile);
        assertArrayEquals(new int[] {255, 0, 128}, PlayerScreen.textColor);
        assertEquals(1, PlayerScreen.playFrom);
        assertEquals(3, PlayerScreen.timeZoneOffset);
        assertTrue(PlayerScreen.saveExitTime);
        assertTrue(PlayerScreen.scrollingTitles);
        assertFalse(PlayerScreen.autoReturn);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        option("About");
        assertEquals(" MpS\u00a9 ver 1.0", ((Alert) Phone.current(midlet)).getTitle());
    }
}
