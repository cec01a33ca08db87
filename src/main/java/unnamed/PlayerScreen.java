/*
 * Runs a Java ME media player screen with two views chosen by mode: the skinned main screen,
 * showing the clock, tags, bitrate, volume, progress and time, and a scrollable playlist. Key
 * presses, repeats and releases become playback, seeking, volume, shuffle, key lock and playlist
 * edits. Tracks sit in the static playlist Vector. startTrack picks one by index, fills in its
 * tags through the parser classes and hands it to a play method that builds an MMAPI Player.
 * playerUpdate then runs a one-second position timer and moves on through nextTrack at end of
 * media. Background threads parse tags while UI and timer threads read the same Vector.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import mps.MmpsPlayer;

/**
 * Serves as the player's canvas, as the CommandListener for the options list and the playlist name
 * box, and as the PlayerListener for every Player that the three play methods create.
 */
public final class PlayerScreen extends Canvas implements CommandListener,PlayerListener{
    
    private MmpsPlayer midlet;
    /**
     * Replaced by each play method and closed by stopPlayback; paint reads its state to choose the
     * play, pause or wind icon.
     */
    public Player mediaPlayer;
    /**
     * Taken from the latest Player after prefetch; the play methods apply the stored volume and
     * mute only when the player returns one.
     */
    private VolumeControl volumeControl;
    /**
     * Null while the playlist is empty; paint then shows the hint text instead of tags and
     * counters.
     */
    private TrackInfo currentTrack;
    private SetupScreen settingsForm;
    private TextBox nameBox;
    public List optionsList;
    /**
     * Holds Integer playlist indices, pushed on each start while shuffle is on and popped by
     * previousTrack and backward seeking; removeFromHistory keeps them in step with deletions.
     */
    public Stack history;
    /**
     * The displayable this screen last made current through its own commands: itself, or the name
     * box while saving.
     */
    public Displayable current;
    /**
     * Static so that the loader threads, FileBrowser (through getPlaylist) and the key and timer
     * handlers all share one list.
     */
    public static Vector playlist;

    private Object lock = new Object();
    
    private Timer animTimer;
    private Timer playTimer;
    private TimerTask hideTask;
    public Timer hideTimer;
    
    private Command backCommand;
    private Command saveCommand;
    
    /**
     * The file name from the save box, with the playlist extension added unless it already passes
     * FileBrowser.isM3u; FileBrowser mode 3 is started right after it is set.
     */
    public String pendingName;
    /**
     * commandAction matches the selected entry by these strings, because the positions in
     * optionsList shift when the three playlist items are inserted at 2–4 or deleted again.
     */
    private String newPlaylistItem = "New playlist...";
    private String addToPlaylistItem = "Add to playlist...";
    private String loadPlaylistItem = "Load playlist...";
    private String savePlaylistItem = "Save playlist...";
    private String playlistItem = "Playlist";
    private String setupItem = "Setup";
    private String aboutItem = "About";
    private String exitItem = "Exit";
    
    public static String browserPath = "";
    public static String playlistPath;
    public static String skinFile;
    
    private String aboutText = "WinAmp\u00a9 Edition.\n"+
            "Media player for Siemens x65/x75.\n"+
            "Created by Sam\u00a9, Rostov-on-Don.\n"+
            "Thanks for Alex and Max.\n"+
            "Home page http://player-home.example\n";
    
    /**
     * Set to -4 only when the options list is opened from the main screen, so hideNotify can tell
     * that switch apart from an outside interruption; hideNotify clears it each time.
     */
    private int lastKey;
    /**
     * Playback position in seconds. The one-second timer in playerUpdate raises it, the seek
     * timers step it, and keyReleased passes it to startTrack to resume there.
     */
    public int position;
    private int width;
    private int height;
    
    private int titleWidth;
    /**
     * Left x of the scrolling title; it starts at width/2-63, the left edge of the 124 px title
     * box, and the animation task lowers it 5 px per tick.
     */
    private int scrollX;
    
    public static int currentIndex = 0;
    public static int exitPosition = 0;
    /**
     * Rows drawn by the last paint of the playlist view; handleKey uses it for page jumps, so it
     * is only meaningful after that view has been painted.
     */
    private int visibleRows = 0;
    /**
     * Selected playlist row; handleKey wraps it to stay within 0..size-1.
     */
    private int cursor = 0;
    
    /**
     * 0 is the main screen and 1 the playlist view; paint and every key handler branch on it.
     */
    private byte mode = 0;
    /**
     * Moved in steps of 25 between 0 and 100, so volume/25 picks one of the five volumeIcons.
     */
    public static byte volume = 50;
    /**
     * Hours added to the system time before paint draws the clock.
     */
    public static byte timeZoneOffset = 0;
    public static byte playFrom = 2;
    /**
     * 0 shows remaining time, 1 elapsed time, 2 elapsed/total; KEY_NUM9 cycles through them.
     */
    public static byte timeDisplayMode = 0;
    
    /**
     * Set by paint when the title is wider than the 124 px box; the animation task moves the text
     * only while it is true.
     */
    private boolean titleScrolls = false;
    private boolean keysLocked = false;
    /**
     * These latches make a held key act once per press: keyRepeated clears them on the first
     * repeat and keyReleased sets them again.
     */
    private boolean canToggleLock = true;
    private boolean canHoldPlayKey = true;
    private boolean playKeyHeld = false;
    /**
     * True while a seek timer runs, which stops a second timer from being started on further
     * repeats; seekForward picks the wind icon.
     */
    private boolean seeking = false;
    private boolean seekForward = false;
    /**
     * Set by paint; while the whole list fits on screen the page keys in handleKey do nothing.
     */
    private boolean listFits;
    
    /**
     * Set when the playing entry is deleted from the list; paint then highlights no row (-2) until
     * startTrack clears it.
     */
    public boolean needsReload = false;
    /**
     * Marks playback that hideNotify stopped and that showNotify should restart.
     */
    public boolean resumePending = false;
    /**
     * False while loadPlaylist's thread parses entries; handleKey refuses deletions until it is
     * true again.
     */
    public boolean playlistReady = true;
    
    public static boolean shuffle = false;
    public static boolean muted = false;
    public static boolean saveExitTime = false;
    public static boolean scrollingTitles = false;
    public static boolean autoReturn = true;
    
    /**
     * RGB triples passed straight to Graphics.setColor.
     */
    public static int[] textColor = new int[] {0,226,0};
    public static int[] highlightColor = new int[] {255,128,64};
    public static int[] frameColor = new int[] {211,183,154};
    
    public static Image[] bigDigits = new Image[10];
    public static Image[] smallDigits = new Image[10];
    public static Image[] mediumDigits = new Image[10];
    public static Image[] volumeIcons = new Image[5];
    
    public static Image shadowImage;
    public static Image skinImage;
    public static Image playlistSkin;
    public static Image lockIcon;
    public static Image mp3Icon;
    public static Image playlistIcon;
    public static Image wavIcon;
    public static Image aacIcon;
    public static Image m3uIcon;
    public static Image folderIcon;
    public static Image selectIcon;
    public static Image playIcon;
    public static Image windForwardIcon;
    public static Image windBackIcon;
    public static Image pauseIcon;
    public static Image diskIcon;
    public static Image stereoIcon;
    public static Image monoIcon;
    public static Image progressBar;
    
    static{
        // If any createImage call throws, the catch ends the whole block, so the failing image and
        // every image after it stay null.
        try{
            Image bd = Image.createImage("/mps/d_big.png");
            Image vs = Image.createImage("/mps/d_vsml.png");
            Image sm = Image.createImage("/mps/d_sml.png");
            
            // Each strip holds the digits 0–9 side by side, so digit i is cut at x = i times the
            // cell width: big cells are 9x9, d_vsml cells 5x6 and d_sml cells 6x7. Big digit 3,
            // for example, starts at x=27.
            for(int i=0;i<10;i++){
                bigDigits[i] = Image.createImage(bd, i * 9, 0, 9, 9, 0);
                smallDigits[i] = Image.createImage(vs, i * 5, 0, 5, 6, 0);
                mediumDigits[i] = Image.createImage(sm, i * 6, 0, 6, 7, 0);
            }
            
            volumeIcons[0] = Image.createImage("/mps/vol_0.png");
            volumeIcons[1] = Image.createImage("/mps/vol_1.png");
            volumeIcons[2] = Image.createImage("/mps/vol_2.png");
            volumeIcons[3] = Image.createImage("/mps/vol_3.png");
            volumeIcons[4] = Image.createImage("/mps/vol_4.png");
            
            playlistSkin = Image.createImage("/mps/skin_pl.png");
            progressBar = Image.createImage("/mps/bar.png");
            stereoIcon = Image.createImage("/mps/stereo.png");
            monoIcon = Image.createImage("/mps/mono.png");
            shadowImage = Image.createImage("/mps/sh.png");
            folderIcon = Image.createImage("/mps/folder.png");
            mp3Icon = Image.createImage("/mps/mp3.png");
            playlistIcon = Image.createImage("/mps/plt.png");
            m3uIcon = Image.createImage("/mps/m3u.png");
            wavIcon = Image.createImage("/mps/wav.png");
            aacIcon = Image.createImage("/mps/aac.png");
            selectIcon = Image.createImage("/mps/sel.png");
            diskIcon = Image.createImage("/mps/disk.png");
            lockIcon = Image.createImage("/mps/lock.png");
            pauseIcon = Image.createImage("/mps/pause.png");
            playIcon = Image.createImage("/mps/play.png");
            windForwardIcon = Image.createImage("/mps/rew.png");
            windBackIcon = Image.createImage("/mps/wer.png");
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    public PlayerScreen(MmpsPlayer midlet){
        // An external skin is read from the pictures folder when one is configured; if nothing was
        // loaded, the bundled skin below is used instead.
        if(skinFile!=null){
            try{
                InputStream in = Connector.openInputStream("file:///"+
                        SetupScreen.picturesFolder+"/"+skinFile);
                skinImage = Image.createImage(in);
                in.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        if(skinImage==null){
            try{
                skinImage = Image.createImage("/mps/skin.png");
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        width = getWidth();
        height = getHeight();
        // The title box is 124 px wide and centred, so scrolling starts at its left edge,
        // width/2-63.
        scrollX = (width/2)-63;
        current = this;
        this.midlet = midlet;
        playlist = new Vector();
        history = new Stack();
        initCommands();
        // The list starts with five items. loadPlaylist inserts add, save and playlist at
        // positions 2–4 once a playlist exists, and handleKey deletes them again when the list
        // empties.
        optionsList = new List("           Options", List.IMPLICIT, new String[]{
            newPlaylistItem,loadPlaylistItem,setupItem,aboutItem,exitItem},
                null);
        optionsList.addCommand(backCommand);
        optionsList.setSelectCommand(List.SELECT_COMMAND);
        optionsList.setCommandListener(this);
        // repaint the clock at the start of every minute
        Timer clock = new Timer();
        // The first delay lines the ticks up with minute boundaries: at 45 000 ms into a minute
        // the first run comes after 15 000 ms, then every 60 000 ms. Only the clock area is
        // repainted, and only on the main screen.
        clock.scheduleAtFixedRate(new TimerTask(){
            
            public final void run(){
                if(mode==0)
                    repaintArea(getWidth()/2-43, getHeight()/2-72,
                            44, 9, false);
            }
        }, 60000 - System.currentTimeMillis() % 60000, 60000);
        updateAnimation();
        Display.getDisplay(midlet).flashBacklight(0);
    }
    
    public final void updateAnimation(){
        // Each tick, every 250 ms, moves the title 5 px left, 20 px per second. paint draws the
        // wrapped copy and resets scrollX once the text has left the box.
        if(scrollingTitles){
            animTimer = new Timer();
            animTimer.scheduleAtFixedRate(new TimerTask(){
               
                public final void run(){
                    if(scrollingTitles&&currentTrack!=null&&
                            titleScrolls){
                        scrollX = scrollX-5;
                        if(mode==0)
                          repaintArea(getWidth()/2 - 63,
                                getHeight()/2 + 13, 124, 63, false);
                    }
                }
            }, 0, 250);
        }else{
            // Turning scrolling off cancels the timer and drops it, so a later call can start a
            // fresh one.
            if(animTimer!=null){
                animTimer.cancel();
                animTimer = null;
            }
        }
    }
    
    private void initCommands(){
        backCommand = new Command("", Command.BACK, 1);
        saveCommand = new Command("Save", Command.ITEM, 2);
    }
    
    /**
     * Handles navigation and deletion in the playlist view for both keyPressed and keyRepeated. It
     * returns false for keys it does not handle, so keyPressed can try its own switch; otherwise
     * it wraps the cursor at both ends and repaints the whole screen.
     */
    private boolean handleKey(final int i){
        switch(i){
            
            case -59:
            case KEY_NUM2:
                cursor--;
                break;
                
            case -60:
            case KEY_NUM8:
                cursor++;
                break;
                
            case -61:
            case KEY_NUM4:
                // A page jump happens only when the list is longer than the screen. With 10
                // visible rows, 30 entries and the cursor at 3, the cursor moves to 3-8=-5 and
                // wraps to 25.
                if(!listFits){
                    cursor-=visibleRows-2;
                    if(cursor<0)
                        cursor = playlistSize()+cursor;
                }
                break;
                
            case -62:
            case KEY_NUM6:
                if(!listFits){
                    // The two steps add visibleRows-2 in total. With 10 rows and 30 entries, the
                    // cursor moves from 25 to 33 and wraps to 3.
                    cursor+=visibleRows-3;
                    cursor++;
                    if(cursor>=playlistSize())
                        cursor-=playlistSize();
                }
                break;
                
            // KEY_NUM1 is consumed here so that it is not passed on to keyPressed's own switch.
            case KEY_NUM1:
                break;
                
            case KEY_NUM3:
                cursor = 0;
                break;
                
            case KEY_NUM9:
                cursor = playlistSize()-1;
                break;
                
            case -1:
                // Key -1 deletes the entry under the cursor, but only when no background parse is
                // walking the list.
                if(playlistReady){
                    playlist.removeElementAt(cursor);
                    // Deleting an earlier entry shifts the playing track down one place. Deleting
                    // the playing entry itself leaves it playing and only flags needsReload.
                    if(cursor==currentIndex)
                        needsReload = true;
                    else if(cursor<currentIndex)
                        currentIndex--;
                    removeFromHistory(cursor);
                    if(playlist.size()==0){
                        history.removeAllElements();
                        // Deleting three times at position 2 removes the items loadPlaylist
                        // inserted at 2, 3 and 4, since each deletion moves the next one down.
                        optionsList.delete(2);
                        optionsList.delete(2);
                        optionsList.delete(2);
                        mode = 0;
                        repaintArea(0, 0, 0, 0, true);
                    }
                }
                break;
            
            default:
                return false;
        }
        // With an empty list the first check sets -1 and the second check turns it into 0.
        if(cursor<0)
            cursor = playlistSize()-1;
        if(cursor>=playlistSize())
            cursor = 0;
        repaintArea(0, 0, 0, 0, true);
        return true;
    }
    
    /**
     * Drops every occurrence of the deleted index, then lowers the larger indices by one so they
     * still point at the same tracks. For example, removing 2 from [1,4,2,4] gives [1,4,4] and
     * then [1,3,3].
     */
    private void removeFromHistory(int playlistIndex){
        int pos = 0;
        while(pos!=-1){
            pos = history.indexOf(new Integer(playlistIndex));
            if(pos!=-1)
                history.removeElementAt(pos);
        }
        for(int i=0;i<history.size();i++){
            Integer index = (Integer)history.elementAt(i);
            if(index.intValue()>playlistIndex)
                history.setElementAt(new Integer(index.intValue()-1), i);
        }
    }
    
    private static int playlistSize(){
        return playlist.size();
    }
    
    private void toggleShuffle(){
        // Turning shuffle on seeds history with the playing index, so the first previousTrack has
        // an entry for it to pop; turning it off forgets the history. Only the 3x2 indicator is
        // repainted.
        if(shuffle){
            history.removeAllElements();
            shuffle = false;
        }else{
            history.push(new Integer(currentIndex));
            shuffle = true;
        }
        repaintArea(getWidth()/2-60, getHeight()/2-25, 3, 2, false);
    }
    
    private void toggleMute(){
        // The new flag comes from the control's own state rather than the field, so the two stay
        // in step.
        muted = !volumeControl.isMuted();
        volumeControl.setMute(muted);
        repaintArea(getWidth()/2+20, getHeight()/2-29, 43, 10, false);
    }
    
    /**
     * Each call unmutes and moves the level 25 up or down, clamped to 0..100; for example 50, 75,
     * 100, 100. In the playlist view the level still changes, but the main-screen icon is not
     * repainted.
     */
    private void adjustVolume(final boolean raise){
        if(raise){
            muted = false;
            volumeControl.setMute(false);
            volume+=25;
            if(volume>100)
                volume = 100;
            volumeControl.setLevel(volume);
            if(mode!=0)
                return;
        }else{
            muted = false;
            volumeControl.setMute(muted);
            volume-=25;
            if(volume<0)
                volume = 0;
            volumeControl.setLevel(volume);
            if(mode!=0)
                return;
        }
        repaintArea(getWidth()/2+20, getHeight()/2-29, 43, 10, false);
    }
    
    /**
     * currentIndex+1 can equal the list size; startTrack then wraps it to 0. With shuffle on,
     * randomIndex picks the next entry instead.
     */
    private void nextTrack(){
        stopPlayback();
        currentIndex = playlist.size()==0 ? 0
        : !shuffle ? currentIndex+1 : (randomIndex());
        scrollX = width/2-63;
        startTrack(currentIndex, 0);
    }
    
    private void previousTrack(){
        stopPlayback();
        repaintArea(0, 0, 0, 0, true);
        int index;
        // Without shuffle the index can fall to -1, which startTrack maps to the last entry.
        if(playlist.size()==0)
            index = 0;
        else if(shuffle){
            // The top of history is the playing track, pushed when it started, so it is popped
            // first and the entry below it is taken; startTrack pushes that one again. With
            // history [4,7,2] and track 2 playing, track 7 plays and history becomes [4,7].
            if(history.size()>0){
                history.pop();
                index = history.size()>0 ?
                    ((Integer)history.pop()).intValue() : randomIndex();
            }else
                index = randomIndex();
        }else
            index = currentIndex-1;
        currentIndex = index;
        scrollX = width/2-63;
        startTrack(currentIndex, 0);
    }
    
    private void togglePause(){
        // Stopping leaves the player PREFETCHED, which the next call uses to restart it; other
        // states are ignored. A MediaException drops the track through skipBrokenTrack.
        if(mediaPlayer.getState()==Player.STARTED){
            try{
                mediaPlayer.stop();
                repaintArea(getWidth()/2-63, getHeight()/2-58, 8, 10, false);
            }catch(MediaException ex){
                skipBrokenTrack();
            }
        }else if(mediaPlayer.getState()==Player.PREFETCHED){
            try{
                mediaPlayer.start();
                repaintArea(getWidth()/2-63, getHeight()/2-58, 8, 10, false);
            }catch(MediaException ex){
                skipBrokenTrack();
            }
        }
    }
    
    public final void keyPressed(final int i){
        // Every key press also flashes the backlight, in either view.
        Display.getDisplay(midlet).flashBacklight(0);
        if(mode==0){
            // Key -4 opens the options list unless the keys are locked; lastKey records that the
            // screen is being hidden on purpose.
            if(i==-4&&!keysLocked){
                lastKey = i;
                Display.getDisplay(midlet).setCurrent(optionsList);
            }else{
                // All other main-screen keys need a live player, so nothing happens before the
                // first track starts or after the player is closed.
                if(mediaPlayer==null||mediaPlayer.getState()==Player.CLOSED)
                    return;
                // While locked, only key -39 (play/next, handled on release) and the volume codes
                // -20, -21, -13 and -14 get through.
                if(keysLocked&&i!=-39&&i!=-20&&i!=-21&&i!=-13&&i!=-14)
                    return;
                switch(i){
                
                    case -61:
                    case KEY_NUM4:
                        previousTrack();
                        return;
                        
                    case -62:
                    case KEY_NUM6:
                        nextTrack();
                        return;
                        
                    case -59:
                    case -20:
                    case KEY_NUM2:
                    case -13:
                        adjustVolume(true);
                        return;
                    
                    case -60:
                    case KEY_NUM8:
                    case -21:
                    case -14:
                        adjustVolume(false);
                        return;
                        
                    case KEY_NUM9:
                        // Cycles 0, 1, 2 and back to 0, then repaints only the time field.
                        timeDisplayMode++;
                        if(timeDisplayMode>2)
                            timeDisplayMode = 0;
                        repaintArea(getWidth()/2 - 63, getHeight()/2 - 58, 65, 10, false);
                        return;
                        
                    case -26:
                    case KEY_NUM5:
                        togglePause();
                        return;
                        
                    case KEY_STAR:
                        toggleMute();
                        return;
                        
                    // These keys do nothing on press; holding them starts seeking in keyRepeated.
                    case KEY_NUM1:
                    case KEY_NUM3:
                        return;
                        
                    case KEY_NUM7:
                        toggleShuffle();
                        return;
                        
                    case KEY_NUM0:
                        showPlaylist();
                        return;
                        
                    default:
                        return;
                }
            }
        }else if(mode==1)
            if(!handleKey(i))
                switch(i){
                
                    // Reached only for keys that handleKey did not take. -12 or KEY_NUM0 returns
                    // to the main screen.
                    case -12:
                    case KEY_NUM0:
                        mode = 0;
                        repaintArea(0, 0, 0, 0, true);
                        return;
                    
                    case -20:
                    case -13:
                        adjustVolume(true);
                        return;
                    
                    case -21:
                    case -14:
                        adjustVolume(false);
                        return;
                    
                    // Plays the selected row; with autoReturn set, the view then switches back to
                    // the main screen.
                    case -4:
                    case -26:
                    case KEY_NUM5:
                        stopPlayback();
                        repaintArea(0, 0, 0, 0, true);
                        startTrack(cursor, 0);
                        if(autoReturn){
                            mode = 0;
                            repaintArea(0, 0, 0, 0, true);
                        }
                        return;
                        
                    default:
                        return;
                }
    }
    
    public final void keyRepeated(final int i){
        if(mode==0){
            if(mediaPlayer==null||mediaPlayer.getState()==Player.CLOSED)
                return;
            switch(i){
            
                case KEY_NUM1:
                case KEY_NUM3:
                    // Seeking works only for type 1 tracks and starts once per hold. Playback
                    // stops, and a 25 ms timer moves position by one second per tick, 40 seconds
                    // of track per real second; keyReleased restarts playback at the position
                    // reached.
                    if(!seeking&&!keysLocked&&currentTrack.type==1){
                        stopPlayback();
                        playTimer = new Timer();
                        if(i==KEY_NUM3)
                            seekForward = true;
                        playTimer.scheduleAtFixedRate(i==KEY_NUM3?
                            (new TimerTask(){
                                public final void run(){
                                    position = position+1;
                                    // Running past the end moves to the next entry, randomly under
                                    // shuffle and wrapping at the end, parses its tags if needed
                                    // and continues seeking from 0.
                                    if(position>currentTrack.duration){
                                        if(playlist.size()==0)
                                            startTrack(0, 0);
                                        if(shuffle)
                                           currentIndex = randomIndex();
                                        else if(++currentIndex>=playlist.size())
                                            currentIndex = 0;
                                        currentTrack = (TrackInfo)playlist.elementAt(currentIndex);
                                        if(currentTrack.parsed==0){
                                            try{
                                                switch(currentTrack.type){
                                                    case 1:
                                                        Mp3Parser.readTrackInfo(currentTrack);
                                                        break;
                                                    case 2:
                                                        WavReader.readInfo(currentTrack);
                                                        break;
                                                    case 3:
                                                        Mp3Reader.load(currentTrack);
                                                        break;

                                                }
                                            }catch(Exception ex){
                                                skipBrokenTrack();
                                            }
                                        }
                                        position = 0;
                                        repaintArea(0, 0, 0, 0, true);
                                        // Only type 1 tracks can be seeked, so for any other type
                                        // the timer stops and the new track simply starts playing
                                        // from 0.
                                        if(currentTrack.type!=1){
                                            playTimer.cancel();
                                            startTrack(currentIndex, 0);
                                            return;
                                        }
                                    }else{
                                        // Only the progress bar and the time field change while
                                        // seeking, so only they are repainted.
                                        repaintArea(getWidth()/2 - 63, getHeight()/2 - 41,127, 10, false);
                                        repaintArea(getWidth()/2 - 63, getHeight()/2 - 59, 65, 10, false);
                                    }
                                }
                            }):
                            (new TimerTask(){
                                public final void run(){
                                    position = position-1;
                                    // Going back past 0 moves to the previous entry, following
                                    // history under shuffle as previousTrack does, and continues
                                    // seeking from that track's end.
                                    if(position<0){
                                        if(playlist.size()==0)
                                            startTrack(0, 0);
                                        if(shuffle){
                                            if(history.size()>0){
                                                history.pop();
                                                currentIndex = history.size()>0 ?
                                                    ((Integer)history.pop()).intValue()
                                                    : randomIndex();
                                            }else
                                                currentIndex = randomIndex();
                                        }else if(--currentIndex<0)
                                            currentIndex = playlist.size()-1;
                                        currentTrack = (TrackInfo)playlist.elementAt(currentIndex);
                                        if(currentTrack.parsed==0){
                                            try{
                                                switch(currentTrack.type){
                                                    case 1:
                                                        Mp3Parser.readTrackInfo(currentTrack);
                                                        break;
                                                    case 2:
                                                        WavReader.readInfo(currentTrack);
                                                        break;
                                                    case 3:
                                                        Mp3Reader.load(currentTrack);
                                                        break;
                                                }
                                            }catch(Exception ex){
                                                skipBrokenTrack();
                                            }
                                        }
                                        position = currentTrack.duration;
                                        repaintArea(0, 0, 0, 0, true);
                                        if(currentTrack.type!=1){
                                            playTimer.cancel();
                                            startTrack(currentIndex, 0);
                                            return;
                                        }
                                    }else{
                                        repaintArea(getWidth()/2 - 63, getHeight()/2 - 41, 127, 10, false);
                                        repaintArea(getWidth()/2 - 63, getHeight()/2 - 58, 65, 10, false);
                                    }
                                }
                            }), 0, 25);
                        // Set after the timer starts, so later repeats of the same hold do not
                        // start a second timer.
                        seeking = true;
                    }
                    return;
                    
                // The first repeat of key -39 marks it as held, so the release pauses instead of
                // skipping; canHoldPlayKey stops repeats from acting again.
                case -39:
                    if(!canHoldPlayKey)
                        return;
                    playKeyHeld = true;
                    canHoldPlayKey = false;
                    return;
                    
                // A hold toggles the lock once; keyReleased sets canToggleLock again for the next
                // hold.
                case KEY_POUND:
                    if(!canToggleLock)
                        return;
                    keysLocked = !keysLocked;
                    repaintArea(getWidth()/2 + 46, getHeight()/2 - 16, 15, 8, false);
                    canToggleLock = false;
                return;
                    
                default:
                    return;
            }
        }else if(mode==1){
            switch(i){
                case -39:
                    if(!canHoldPlayKey)
                        return;
                    playKeyHeld = true;
                    canHoldPlayKey = false;
                    return;
            
                // In the playlist view, repeats of other keys go to handleKey, so holding an arrow
                // scrolls continuously.
                default:
                    handleKey(i);
                break;
            }
        }
    }
    
    public final void keyReleased(final int i){
        if(mode==0){
            switch(i){
                case KEY_POUND:
                    if(!canToggleLock){
                        canToggleLock = true;
                        return;
                    }
                    return;
                    
                // Ends a seek. For type 1 tracks the timer is cancelled and startTrack resumes at
                // the reached position through playWithTagUpdate; for any other type only the flag
                // is cleared.
                case KEY_NUM1:
                case KEY_NUM3:
                    if(!seeking)
                        return;
                    if(currentTrack.type!=1){
                        seeking = false;
                        return;
                    }
                    playTimer.cancel();
                    seeking = false;
                    seekForward = false;
                    startTrack(currentIndex, position);
                    return;
                    
                // A short press of key -39 skips to the next track; a press long enough to repeat
                // toggles pause instead.
                case -39:
                    if(!canHoldPlayKey)
                        canHoldPlayKey = true;
                    if(playKeyHeld){
                        playKeyHeld = false;
                        togglePause();
                        return;
                    }else
                        nextTrack();
                    return;
                    
                default:
                    return;
            }
        }else if(mode==1){
            switch(i){
                case -39:
                    if(!canHoldPlayKey)
                        canHoldPlayKey = true;
                    if(playKeyHeld){
                        playKeyHeld = false;
                        togglePause();
                        return;
                    }else
                        nextTrack();
                    return;
            
                default:
                    return;
            }
        }
    }
    
    private static int lineY(final Graphics g, final int i){
        // Rows are 1.5 font heights apart, rounded down. With a 14 px font, rows 0, 1 and 2 sit 3,
        // 24 and 45 px below the clip top.
        return g.getClipY()+3+i*(g.getFont().getHeight()/2+g.getFont().getHeight());
    }
    
    private static int centeredX(final Graphics g, final String s){
        // Centres the text in the clip when it fits, else left-aligns it at clipX+1. With clip x 0
        // and width 124, 60 px of text starts at 32 and 130 px of text at 1.
        return g.getClipWidth()>g.getFont().stringWidth(s) ?
            g.getClipX()+g.getClipWidth()/2-g.getFont().stringWidth(s)/2 :
            g.getClipX()+1;
    }
    
    /**
     * Stores the new size, which paint uses for centring the skin and the playlist layout.
     */
    public final void sizeChanged(final int width, final int height){
        this.width = width;
        this.height = height;
        repaintArea(0, 0, 0, 0, true);
    }
    
    public final void repaintArea(int x, int y, int w, int h, boolean wholeScreen){
        // Does nothing while the canvas is not shown, so timers and loader threads can call it at
        // any time; wholeScreen ignores the rectangle.
        if(isShown()){
            if(wholeScreen)
                repaint();
            else
                repaint(x, y, w, h);
        }
    }
    
    public final void paint(Graphics g){
        if(mode==0){
            int duration = 0;
            g.drawImage(skinImage, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);
            // Date.toString yields "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11–15 are HH:mm.
            // The time-zone offset is added first as hours times 3 600 000 ms.
            final String time = new Date(System.currentTimeMillis()+(timeZoneOffset*3600000)).toString().substring(11, 16);
            g.setClip(width/2 - 38, height/2 - 72, 41, 9);
            for(int i=0;i<time.length();i++){
                // Cells are 9 px wide and characters after the colon move 5 px left. For "12:34"
                // the x offsets are 0, 9, the colon dots at 18, then 22 and 31.
                int x = g.getClipX()+(i*9)+(i>2?-5:0);
                int y = g.getClipY();
                if(i==2){
                    g.setColor(textColor[0], textColor[1], textColor[2]);
                    g.drawLine(x+1, y+2, x+1, y+2);
                    g.drawLine(x+1, y+6, x+1, y+6);
                }else{
                    // Turns a digit character into its index in bigDigits.
                    int digit = Byte.parseByte(String.valueOf(time.charAt(i)));
                    g.drawImage(bigDigits[digit], x, y, Graphics.TOP|Graphics.LEFT);
                }
            }
            if(currentTrack!=null){
                duration = currentTrack.duration;
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(textColor[0], textColor[1], textColor[2]);
                g.setClip(getWidth()/2 - 63, getHeight()/2 + 13, 124, 63);
                String title = null;
                // Without tags, either all null or all empty, the file name minus its last four
                // characters is shown; "song.mp3" shows as "song".
                if((currentTrack.artist==null&&
                    currentTrack.title==null&&
                    currentTrack.album==null)||("".equals(currentTrack.artist)&&
                    "".equals(currentTrack.title)&&"".equals(currentTrack.album)))
                {
                    title = currentTrack.fileName.substring(0,currentTrack.fileName.length()-4);
                    if(!scrollingTitles)
                        g.drawString(title, centeredX(g, title), lineY(g, 0), Graphics.TOP|Graphics.LEFT);
                }else{
                    if(scrollingTitles){
                        // In scrolling mode, title and artist are joined on one line. Otherwise
                        // three centred lines show artist on row 0, title on row 1 and album on
                        // row 2.
                        title = (currentTrack.title!=null ? currentTrack.title : "")+" - "+(currentTrack.artist!=null ? currentTrack.artist : "");
                    }else{
                        g.drawString(currentTrack.title!=null ? currentTrack.title : "", centeredX(g, currentTrack.title!=null ? currentTrack.title : ""), lineY(g, 1), Graphics.TOP|Graphics.LEFT);
                        g.drawString(currentTrack.artist!=null ? currentTrack.artist : "", centeredX(g, currentTrack.artist!=null ? currentTrack.artist : ""), lineY(g, 0), Graphics.TOP|Graphics.LEFT);
                        g.drawString(currentTrack.album!=null ? currentTrack.album : "", centeredX(g, currentTrack.album!=null ? currentTrack.album : ""), lineY(g, 2), Graphics.TOP|Graphics.LEFT);
                    }
                }
                if(scrollingTitles){
                    titleWidth = g.getFont().stringWidth(title);
                    // 124 is the width of the title clip set above.
                    titleScrolls = titleWidth>124;
                    if(titleScrolls){
                        title = " *** "+title;
                        titleWidth = g.getFont().stringWidth(title);
                        g.drawString(title, scrollX, lineY(g, 0), Graphics.TOP|Graphics.LEFT);
                        // When the first copy ends inside the box, a second copy is drawn right
                        // after it, so the text loops without a gap. Once the first copy has fully
                        // left the box, scrollX jumps back to the left edge. At width 240 (box
                        // 57–181), a title 300 px wide at scrollX -250 ends at 50, so a copy is
                        // drawn at 50.
                        if(titleWidth+scrollX<width/2-63+124)
                            g.drawString(title, titleWidth+scrollX, lineY(g, 0), Graphics.TOP|Graphics.LEFT);
                        if(titleWidth+scrollX<width/2-63)
                            scrollX = width/2-63;
                    }else
                        g.drawString(title, centeredX(g, title), lineY(g, 0), Graphics.TOP|Graphics.LEFT);
                }
                // The clip goes back to the full screen before the icons are drawn.
                g.setClip(0, 0, getWidth(), getHeight());
                if(currentTrack.channelMode!=null){
                    Image channelIcon = currentTrack.channelMode.equals("mono") ?
                        monoIcon : stereoIcon;
                    g.drawImage(channelIcon, getWidth()/2 - 41, getHeight()/2 - 29, Graphics.TOP|Graphics.LEFT);
                }
                // Numbers are right-aligned: the last digit sits at the anchor and each earlier
                // digit 5 px further left. The sample rate is shown in kHz, so 44100 draws "44".
                if(currentTrack.bitrate>0&&currentTrack.sampleRate>0){
                    String bitrate = currentTrack.bitrate+"";
                    String length = (currentTrack.sampleRate/1000)+"";
                    for(int i=bitrate.length()-1;i>=0;i--){
                        g.drawImage(smallDigits[Byte.parseByte(String.valueOf(
                                bitrate.charAt(i)))], getWidth()/2 + 22 - ((bitrate.length()-1-i) * 5),
                                getHeight()/2 - 65, Graphics.BOTTOM|Graphics.RIGHT);
                    }
                    for(int i=length.length()-1;i>=0;i--){
                        g.drawImage(smallDigits[Byte.parseByte(String.valueOf(
                                length.charAt(i)))], getWidth()/2 + 18 - ((length.length()-1-i) * 5),
                                getHeight()/2 - 48, Graphics.BOTTOM|Graphics.RIGHT);
                    }
                }
                // Muted or zero volume shows icon 0; otherwise volume/25 picks the icon, so 75
                // shows icon 3.
                g.drawImage(volumeIcons[volume>0&&!muted ? volume/25 : 0],
                        getWidth()/2 + 20, getHeight()/2 - 29, Graphics.TOP|Graphics.LEFT);
                g.drawImage(shadowImage, getWidth()/2 - 63, getHeight()/2 - 29, Graphics.TOP|Graphics.LEFT);
                if(shuffle){
                    g.setColor(0,214,0);
                    g.fillRect(getWidth()/2 - 60, getHeight()/2 - 25, 3, 2);
                }
                if(keysLocked)
                    g.drawImage(lockIcon, getWidth()/2 + 46, getHeight()/2 - 16, Graphics.TOP|Graphics.LEFT);
                if(!playlist.isEmpty()){
                    g.setColor(textColor[0], textColor[1], textColor[2]);
                    // indexOf compares by reference, so a current track that is no longer in the
                    // list shows as 0.
                    String s = playlist.indexOf(currentTrack)+1+"/"+playlist.size();
                    // Gives the text width for centring: 5 px per digit plus 1 px. For "3/12" that
                    // is 1+3*5=16, centred in the 36 px clip; while drawing, digits advance 5 px
                    // and the slash 4 px.
                    int x = 1 + ((s.length()-1) * 5);
                    g.setClip(getWidth()/2 - 19, getHeight()/2 - 4, 36, 10);
                    x = g.getClipX() + (g.getClipWidth()/2) - (x/2);
                    for(int i=0;i<s.length();i++){
                        if(s.charAt(i)=='/'){
                            g.drawLine(x, g.getClipY()+g.getClipHeight()-2,
                                    x+=2, g.getClipY()+3);
                            x+=2;
                        }else{
                            g.drawImage(smallDigits[Byte.parseByte(String.valueOf(s.charAt(i)))],
                                    x, g.getClipY()+3, Graphics.TOP|Graphics.LEFT);
                            x+=5;
                        }
                    }
                }
            }else{
                // With no current track, red hint text fills the title box.
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(255,31,0);
                g.setClip(getWidth()/2 - 63, getHeight()/2 + 13, 124, 63);
                String s = null;
                g.drawString(
                        s = "To create new",
                        centeredX(g, s), lineY(g, 0), Graphics.TOP|Graphics.LEFT);
                g.drawString(
                        s = "playlist press",
                        centeredX(g, s), lineY(g, 1), Graphics.TOP|Graphics.LEFT);
                g.drawString(
                        s = "right soft key!",
                        centeredX(g, s), lineY(g, 2), Graphics.TOP|Graphics.LEFT);
            }
            // The bar image moves across the 127 px clip in proportion to position/duration. With
            // a 7 px bar, position 60 and duration 240, it sits 120*60/240=30 px from the left.
            if(duration!=0){
                g.setClip(getWidth()/2 - 63, getHeight()/2 - 41, 127, 10);
                g.drawImage(progressBar, g.getClipX()+((g.getClipWidth()-
                        progressBar.getWidth())*position)/duration,
                        g.getClipY(), Graphics.TOP|Graphics.LEFT);
            }
            String s = "";
            // Type 4 tracks always show elapsed time, in line with playerUpdate, which keeps
            // counting them without a duration limit.
            if(currentTrack!=null){
                if(currentTrack.type==4)
                    timeDisplayMode = 1;
            }
            switch(timeDisplayMode){
                case 0:
                    // Remaining time: duration 200 at position 75 leaves 125 seconds, shown as
                    // "-2:05".
                    int seconds = (duration-position)%60;
                    if(seconds<0)
                        seconds = 0;
                    s = "-"+(((duration-position)/60)+":"+(seconds>9?"":"0"))+seconds;
                break;
                
                case 1:
                    seconds = (position)%60;
                    if(seconds<0)
                        seconds = 0;
                    s = (position/60)+":"+(seconds>9?"":"0")+seconds;
                break;
                
                case 2:
                    // From duration 6000 (100 minutes) on, the seconds show only their tens digit
                    // to save space. At position 6125 with duration 6200 this gives "102:0/103:2".
                    seconds = position%60;
                    int durationSeconds = duration%60;
                    boolean longTrack = duration>=6000;
                    if(longTrack){
                        seconds/=10;
                        durationSeconds/=10;
                    }
                    if(seconds<0)
                        seconds = 0;
                    s = (position/60)+":"+(seconds>9||longTrack?"":"0")+seconds+"/"+
                            (duration/60)+":"+(durationSeconds>9||longTrack?"":"0")+durationSeconds;
                break;
            }
            // Characters are drawn right to left from the clip's right edge: digits take 6 px, the
            // colon 2 px, and the slash and minus 4 px each.
            g.setColor(textColor[0], textColor[1], textColor[2]);
            g.setClip(getWidth()/2 - 58, getHeight()/2 - 58, 59, 10);
            int baseY = g.getClipY()+g.getClipHeight()-2;
            int baseX = g.getClipX()+g.getClipWidth()+1;
            for(int i = s.length()-1;i>=0;i--){
                char c;
                switch(c = s.charAt(i)){

                    case '/':
                        g.drawLine(baseX -= 2, baseY - 7, baseX -= 2, baseY - 1);
                        break;

                    case ':':
                        g.drawLine(baseX -= 2, baseY - 2, baseX , baseY - 2);
                        g.drawLine(baseX , baseY - 5, baseX , baseY - 5);
                        break;

                    case '-':
                        g.drawLine(baseX -= 2, baseY - 4, baseX -= 2, baseY - 4);
                        break;

                    default:
                        g.drawImage(mediumDigits[Byte.parseByte(String.valueOf(c))],
                                baseX, baseY, Graphics.BOTTOM|Graphics.RIGHT);
                        baseX -= 6;
                        break;
                }
            }
            // Shows play or pause from the player state; any other state means playback was closed
            // for seeking, so seekForward chooses the wind icon.
            if(currentTrack!=null&&mediaPlayer!=null){
                g.setClip(getWidth()/2 - 62, getHeight()/2 - 58, 8, 10);
                if(mediaPlayer.getState()==Player.STARTED)
                    g.drawImage(playIcon, g.getClipX(), g.getClipY()+2, Graphics.TOP|Graphics.LEFT);
                else if(mediaPlayer.getState()==Player.PREFETCHED)
                    g.drawImage(pauseIcon, g.getClipX(), g.getClipY()+2, Graphics.TOP|Graphics.LEFT);
                else if(seekForward)
                    g.drawImage(windForwardIcon, g.getClipX(), g.getClipY()+2, Graphics.TOP|Graphics.LEFT);
                else
                    g.drawImage(windBackIcon, g.getClipX(), g.getClipY()+2, Graphics.TOP|Graphics.LEFT);
            }
        }else if(mode==1){
            // Playlist view: centred skin, rows of small text, and a scrollbar when the list is
            // longer than the screen.
            g.drawImage(playlistSkin, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);
            int start = cursor;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int height = this.height-30;
            int rowHeight = g.getFont().getHeight()+4;
            g.setClip(0, 15, width-3, height);
            int rowY = 0;
            int firstRowY = 0;
            int thumbY = 0;
            int selected = 0;
            int xPos = g.getClipX()+2;
            int highlight = needsReload?-2:currentIndex;
            // The list fits when every row plus 3 px of margin fits in the height; all rows are
            // then drawn from the top and scrolling is off.
            listFits = (playlistSize()*rowHeight)+3<=height;
            if(listFits){
                visibleRows = playlistSize();
                firstRowY = g.getClipY()+3;
                start = 0;
            }else{
                // Otherwise two extra rows are drawn and the cursor row is centred vertically,
                // with the first row starting visibleRows/2 rows above it, possibly off screen.
                visibleRows = height/rowHeight+2;
                firstRowY = (g.getClipY()+(height/2)-(rowHeight/2))-(rowHeight*(visibleRows/2));
                start = start-(visibleRows/2);
            }
            for(int i=0;i<visibleRows;i++){
                selected = 0;
                int index;
                // Positions past either end wrap around, and a dashed separator row (index -1)
                // marks the seam. With 5 entries, cursor 0 and 8 rows, the rows show 2, 3, 4,
                // separator, 0 (selected), 1, 2, 3.
                if(start>playlistSize())
                    index = start-playlistSize()-1;
                else if(start<-1)
                    index = playlistSize()+start+1;
                else if(start==-1||start==playlistSize())
                    index = -1;
                else{
                    if(start==cursor)
                        selected = 1;
                    index = start;
                }
                rowY = firstRowY+(i*rowHeight);
                String label;
                if(index==-1)
                    label = "-------------------------------------";
                else{
                    TrackInfo track = (TrackInfo)playlist.elementAt(index);
                    label = (index+1)+". "+trackLabel(track);
                }
                // The playing entry is drawn white and the others green; the cursor row gets a
                // blue bar behind its text.
                g.setColor(highlight==index?255:0,highlight==index?255:226,highlight==index?255:0);
                if(selected!=0){
                    g.setColor(0,0,198);
                    g.fillRect(2, rowY-2, g.getClipWidth()-1, rowHeight);
                    g.setColor(highlight==index?255:0,highlight==index?255:226,highlight==index?255:0);
                }else
                    g.setColor(highlight==index?255:0,highlight==index?255:226,highlight==index?255:0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(label, xPos, rowY, Graphics.TOP|Graphics.LEFT);
                start++;
            }
            if(!listFits){
                g.setClip(g.getClipX()+g.getClipWidth(),
                        15, 3, height);
                g.setColor(208,185,140);
                g.drawLine(g.getClipX()+g.getClipWidth()/2, g.getClipY(),
                        g.getClipX()+g.getClipWidth()/2, g.getClipY()+g.getClipHeight());
                int thumbHeight;
                // The thumb is the track height divided by the entry count, at least 2 px, placed
                // at cursor*height/size. With height 200, 50 entries and cursor 10, it is 4 px
                // tall at 40 px; the last entry is pinned to the bottom.
                if((thumbHeight = g.getClipHeight()/playlistSize())<2)
                    thumbHeight = 2;
                thumbY = g.getClipY()+cursor*g.getClipHeight()/playlistSize();
                if(cursor==playlistSize()-1)
                    thumbY = g.getClipY()+g.getClipHeight()-thumbHeight;
                g.fillRect(g.getClipX(), thumbY, g.getClipWidth(), thumbHeight);
            }
        }
    }

    public final void commandAction(final Command c, final Displayable s){
        // Options are matched by their text, since their indices change as playlist items come and
        // go.
        if(c==List.SELECT_COMMAND&&s.equals(optionsList)){
            int index = optionsList.getSelectedIndex();
            if(optionsList.getString(index).equals(newPlaylistItem)){
                new FileBrowser(midlet, 0);
            }else if(optionsList.getString(index).equals(addToPlaylistItem)){
                new FileBrowser(midlet, 1);
            }else if(optionsList.getString(index).equals(playlistItem)){
                showPlaylist();
                Display.getDisplay(midlet).setCurrent(this);
            }else if(optionsList.getString(index).equals(savePlaylistItem)){
                showPlaylistNameBox();
            }else if(optionsList.getString(index).equals(exitItem)){
                midlet.quit();
            }else if(optionsList.getString(index).equals(loadPlaylistItem)){
                new FileBrowser(midlet, 2);
            }else if(optionsList.getString(index).equals(aboutItem)){
                // The title shows the MIDlet-Version property; the alert returns to whatever
                // screen was current before it.
                Alert alert = new Alert(" MpS\u00a9 ver "+midlet.getAppProperty("MIDlet-Version"), aboutText, null, null);
                Display target = Display.getDisplay(midlet);
                target.setCurrent(alert, target.getCurrent());
            }else if(optionsList.getString(index).equals(setupItem)){
                settingsForm = new SetupScreen(midlet);
                settingsForm.show();
            }
        }else if(c==saveCommand){
            // Blank names are ignored and the box stays open. "mix" becomes "mix" plus the
            // playlist extension, while a name that passes isM3u is kept as it is.
            String name = nameBox.getString();
            if(!name.trim().equals("")){
                pendingName = FileBrowser.isM3u(name) ? name : (name+
                    FileBrowser.pltExtension);
                new FileBrowser(midlet, 3);
            }
        }else if(c==backCommand){
            // Back from the options list or the name box always returns to this canvas.
            current = this;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }
    
    private void showPlaylistNameBox(){
        // Offers "playlist" as the default name, with at most 20 characters.
        nameBox = new TextBox(" Playlist' name", "playlist", 20, TextField.ANY);
        current = nameBox;
        nameBox.addCommand(saveCommand);
        nameBox.addCommand(backCommand);
        nameBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(nameBox);
    }
    
    /**
     * Replaces the playlist with the given Vector, clears shuffle history, parses tags in the
     * background and starts playing at index and position at once.
     */
    public final void loadPlaylist(Vector playlist, final int index, final int position){
        // The three playlist items are inserted only when going from an empty list, matching their
        // deletion in handleKey.
        if(this.playlist.size()==0){
            optionsList.insert(2, addToPlaylistItem, null);
            optionsList.insert(3, savePlaylistItem, null);
            optionsList.insert(4, playlistItem, null);
        }
        this.playlist.removeAllElements();
        this.playlist = playlist;
        this.history.removeAllElements();
        Thread asyncLoader = new Thread(){
            // Walks the static playlist and parses the entries still marked unparsed. Unknown
            // types are skipped, and failures are printed and the entry left unparsed. The
            // playlist view repaints after each parsed entry.
            public final void run(){
                playlistReady = false;
                for(Enumeration e=PlayerScreen.playlist.elements();e.hasMoreElements();){
                    TrackInfo t = (TrackInfo)e.nextElement();
                    if(t.parsed==0){
                        try{
                            switch(t.type){
                                case 1:
                                    Mp3Parser.readTrackInfo(t);
                                    break;
                                case 2:
                                    WavReader.readInfo(t);
                                    break;
                                case 3:
                                    Mp3Reader.load(t);
                                    break;
                                default:
                                    continue;
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                            continue;
                        }
                        if(mode==1)
                            repaintArea(0, 0, 0, 0, true);
                    }
                }
                playlistReady = true;
            }
        };
        // Priority 2 is below Thread.NORM_PRIORITY (5), so parsing yields to the UI and to
        // playback.
        asyncLoader.setPriority(2);
        asyncLoader.start();
        // Playback does not wait for the loader; startTrack parses the chosen track itself if it
        // is still unparsed.
        stopPlayback();
        currentIndex = index;
        startTrack(currentIndex, position);
    }
    
    /**
     * Appends entries to the playlist from a low-priority thread. Only entries still marked
     * unparsed whose tags parse without an exception and whose type is 1, 2 or 3 are added. On the
     * main screen the track counter is repainted after every ten additions and once at the end.
     */
    public final void loadTracksAsync(final Vector items){
        Thread asyncLoader = new Thread(){
            
            public Enumeration enumeration;
            
            {
                enumeration = items.elements();
            }
            
            public final void run(){
                int count = 0;
                while(enumeration.hasMoreElements()){
                    TrackInfo t = (TrackInfo)enumeration.nextElement();
                    if(t.parsed==0){
                        try{
                            switch(t.type){
                                case 1:
                                    Mp3Parser.readTrackInfo(t);
                                    break;
                                case 2:
                                    WavReader.readInfo(t);
                                    break;
                                case 3:
                                    Mp3Reader.load(t);
                                    break;
                                default:
                                    continue;
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                            continue;
                        }
                        playlist.addElement(t);
                        if(mode==1)
                            repaintArea(0, 0, 0, 0, true);
                        count++;
                        if(count==10){
                            if(mode==0)
                            repaintArea(getWidth()/2 - 19, getHeight()/2 - 4, 36, 10, false);
                            count = 0;
                        }
                    }
                }
                if(mode==0)
                    repaintArea(getWidth()/2 - 19, getHeight()/2 - 4, 36, 10, false);
            }
        };
        asyncLoader.setPriority(2);
        asyncLoader.start();
        // When a playlist file is open, FileBrowser.savePlaylist is handed its path and the same
        // items, while the thread is still appending them.
        if(playlistPath!=null){
            FileBrowser.savePlaylist(playlistPath, items, false);
        }
    }
    
    /**
     * Synchronized with stopPlayback because key, timer, loader and listener threads all start or
     * stop tracks.
     */
    public synchronized final void startTrack(int index, final int position){
        // Clears every pending-resume flag and the hide timer, so a later showNotify does not
        // restart the track again.
        resumePending = false;
        midlet.paused = false;
        hideTimer = null;
        midlet.resumeOnStart = false;
        // With an empty list, playback state is cleared and the hint screen is shown.
        if(playlist.size()==0){
            currentTrack = null;
            this.position = 0;
            repaintArea(0, 0, 0, 0, true);
            return;
        }
        // Wraps out-of-range indices: -1 becomes the last entry and any index at or past the end
        // becomes 0. With 5 entries, 5 becomes 0 and -1 becomes 4.
        currentIndex = index==-1 ? playlist.size()-1 : index>=playlist.size() ?
            0 : index;
        currentTrack = (TrackInfo)playlist.elementAt(currentIndex);
        needsReload = false;
        // Type 1 goes through playWithTagUpdate, which can start at an offset; types 2 and 3
        // always start from 0. Other types set the track but start no player.
        switch(currentTrack.type){
            case 1:
                try{
                    if(currentTrack.parsed==0)
                        Mp3Parser.readTrackInfo(currentTrack);
                }catch(Exception ex){
                    skipBrokenTrack();
                    return;
                }
                repaintArea(0, 0, 0, 0, true);
                playWithTagUpdate(position);
                return;
                
            case 2:
                try{
                    if(currentTrack.parsed==0)
                        WavReader.readInfo(currentTrack);
                }catch(Exception ex){
                    skipBrokenTrack();
                    return;
                }
                repaintArea(0, 0, 0, 0, true);
                startPlayback();
                return;
                
            case 3:
                try{
                    if(currentTrack.parsed==0)
                        Mp3Reader.load(currentTrack);
                }catch(Exception ex){
                    skipBrokenTrack();
                    return;
                }
                repaintArea(0, 0, 0, 0, true);
                startAacPlayback();
            break;
            
        }
    }
    
    /**
     * realize and prefetch come before getControl so that the VolumeControl exists; the stored
     * level and mute are applied before start. Under shuffle the index is pushed to history, and
     * in the playlist view the cursor follows the new track.
     */
    private void startPlayback(){
        position = 0;
        try{
            mediaPlayer = Manager.createPlayer("file:///"+
                    currentTrack.folder+currentTrack.fileName);
            mediaPlayer.addPlayerListener(this);
            mediaPlayer.realize();
            mediaPlayer.prefetch();
            volumeControl = (VolumeControl)mediaPlayer.getControl("VolumeControl");
            if(volumeControl!=null){
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
            }
            mediaPlayer.start();
            currentTrack.played = true;
            if(shuffle)
                if(currentIndex!=-1)
                    history.push(new Integer(currentIndex));
            if(mode==1){
                cursor = currentIndex;
                repaintArea(0, 0, 0, 0, true);
            }
        }catch(Exception ex){
            skipBrokenTrack();
        }
    }
    
    /**
     * Runs the same steps as startPlayback for tracks of type 3.
     */
    private void startAacPlayback(){
        position = 0;
        try{
            mediaPlayer = Manager.createPlayer("file:///"+
                    currentTrack.folder+currentTrack.fileName);
            mediaPlayer.addPlayerListener(this);
            mediaPlayer.realize();
            mediaPlayer.prefetch();
            volumeControl = (VolumeControl)mediaPlayer.getControl("VolumeControl");
            if(volumeControl!=null){
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
            }
            mediaPlayer.start();
            currentTrack.played = true;
            if(shuffle)
                if(currentIndex!=-1)
                    history.push(new Integer(currentIndex));
            if(mode==1){
                cursor = currentIndex;
                repaintArea(0, 0, 0, 0, true);
            }
        }catch(Exception ex){
            skipBrokenTrack();
        }
    }
    
    // Seeks by temporarily writing a fake ID3 header whose size skips to the wanted position,
    // then restores the original bytes once the player has been started.
    private void playWithTagUpdate(int position){
        // Seeks shorter than 6 seconds start from the beginning. A position of 30 gives seekOffset
        // 29, and 29 also becomes the displayed position.
        byte[] original = new byte[10];
        byte[] replacement = new byte[10];
        int seekOffset = position-1>5 ? position-1 : 0;
        FileConnection fc = null;
        InputStream readStream = null;
        OutputStream writeStream = null;
        try{
            if(seekOffset>0){
                this.position = seekOffset;
                // Seconds times bitrate divided by 0.008 is the same as seconds times bitrate
                // times 125. For 29 seconds at bitrate 128 that is 464 000 bytes, plus the track's
                // dataOffset.
                int byteOffset = (int)((this.position*currentTrack.bitrate/
                        0.008)+currentTrack.dataOffset);
                replacement[0] = 'I';
                replacement[1] = 'D';
                replacement[2] = '3';
                replacement[3] = 3;  //version
                replacement[4] = 0;  //revision
                replacement[5] = 0;              // flags
                // ID3v2 sizes are synchsafe: four bytes with 7 bits each, most significant first,
                // so at most 2^28-1 can be stored. 464 000 is stored as 0, 28, 41, 0.
                replacement[6] = (byte) ((byteOffset >> 21) & 0x7F); // size
                replacement[7] = (byte) ((byteOffset >> 14) & 0x7F); // size
                replacement[8] = (byte) ((byteOffset >> 7) & 0x7F);  // size
                replacement[9] = (byte) (byteOffset & 0x7F);          // size
                fc = (FileConnection)Connector.open("file:///"+currentTrack.folder+
                        currentTrack.fileName, Connector.READ_WRITE);
                if(fc==null)
                    throw new Exception();
                fc.setReadable(true);
                readStream = fc.openInputStream();
                // The first ten bytes are kept so that the finally block can write them back.
                readStream.read(original);
                readStream.close();
            }else
                this.position = 0;
            if(fc!=null&&seekOffset>0){
                fc.setWritable(true);
                writeStream = fc.openOutputStream();
                // The fake header is written before the player opens the file, so the player skips
                // the stated size as if it were a tag.
                writeStream.write(replacement);
                writeStream.flush();
                writeStream.close();
            }
            mediaPlayer = Manager.createPlayer("file:///"+
                    currentTrack.folder+currentTrack.fileName);
            mediaPlayer.addPlayerListener(this);
            mediaPlayer.realize();
            mediaPlayer.prefetch();
            volumeControl = (VolumeControl)mediaPlayer.getControl("VolumeControl");
            if(volumeControl!=null){
                volumeControl.setLevel(volume);
                volumeControl.setMute(muted);
            }
            mediaPlayer.start();
            currentTrack.played = true;
            if(shuffle)
                if(currentIndex!=-1)
                    history.push(new Integer(currentIndex));
            if(mode==1){
                cursor = currentIndex;
                repaintArea(0, 0, 0, 0, true);
            }
        }catch(Exception ex){
            // Any failure, including in the file steps, drops the track through skipBrokenTrack.
            skipBrokenTrack();
        }finally{
            // The original bytes go back whether playback started or failed, once the Player has
            // been created or the attempt ended.
            if(fc!=null&&seekOffset>0){
                try{
                    fc.setWritable(true);
                    writeStream = fc.openOutputStream();
                    writeStream.write(original);
                    writeStream.flush();
                    writeStream.close();
                    fc.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Removes the failed entry. The next entry moves into currentIndex, so startTrack plays it; if
     * the index is now past the end, startTrack wraps it to 0, and an empty list clears the
     * screen.
     */
    private void skipBrokenTrack(){
        stopPlayback();
        repaintArea(0, 0, 0, 0, true);
        if(playlist.size()-1>=currentIndex){
            playlist.removeElementAt(currentIndex);
            if(mode==1)
                repaintArea(0, 0, 0, 0, true);
        }
        currentIndex = playlist.size()==0 ? 0 : currentIndex;
        startTrack(currentIndex, 0);
    }
    
    public final void playerUpdate(Player player, String event, Object eventData){
        // STARTED starts the position timer, STOPPED stops it, END_OF_MEDIA moves to the next
        // track, and ERROR or DEVICE_UNAVAILABLE restarts the current track from 0.
        if(event.equals(PlayerListener.STARTED)){
            // Any older timer is cancelled first, so only one counts at a time.
            if(playTimer!=null)
                playTimer.cancel();
            playTimer = new Timer();
            playTimer.scheduleAtFixedRate(new TimerTask(){
                 
                public final void run(){
                    position = position+1;
                    // Counting stops past the duration, except for type 4 tracks, which keep
                    // counting.
                    if(currentTrack!=null&&currentTrack.type!=4)
                        if(position>currentTrack.duration){
                        playTimer.cancel();
                        return;
                    }
                    // The progress bar is repainted only for tracks with a duration; the time
                    // field is repainted for every track.
                    if(currentTrack!=null&&currentTrack.type!=4)
                        if(mode==0)
                            repaintArea(getWidth()/2 - 63, getHeight()/2 - 41, 127, 10, false);
                    if(mode==0)
                        repaintArea(getWidth()/2 - 63, getHeight()/2 - 58, 65, 10, false);
                }
            }, 1000, 1000);
        }else if(event.equals(PlayerListener.STOPPED)){
            if(playTimer!=null)
                playTimer.cancel();
        }else if(event.equals(PlayerListener.CLOSED)){}
        else if(event.equals(PlayerListener.END_OF_MEDIA))
            nextTrack();
        else if(event.equals(PlayerListener.ERROR)||event.equals(PlayerListener.DEVICE_UNAVAILABLE)){
            // The same index is restarted from 0 instead of being skipped.
            stopPlayback();
            repaintArea(0, 0, 0, 0, true);
            startTrack(currentIndex, 0);
        }
    }
    
    /**
     * Maps characters from a single-byte code page into Unicode Cyrillic. 0xC0–0xFF shift by 848
     * to U+0410–U+044F, 0xA8 becomes U+0401 and 0xB8 becomes U+0451; everything else is kept. Null
     * returns null.
     */
    public static String fixEncoding(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        char[] chars2 = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > '\u00ff')
                chars2[i] = chars[i];
            else
                if (chars[i] == '\u00A8')
                    chars2[i] = (char) (chars[i] + 857);
                else
                    if (chars[i] == '\u00B8')
                        chars2[i] = (char) (chars[i] + 921);
                    else {
                        if (('\u00C0' <= chars[i]) && (chars[i] <= '\u00ff'))
                            chars2[i] = (char) (chars[i] + 848);
                        else
                            chars2[i] = chars[i];
                    }
        }
        return new String(chars2);
    }
    
    /**
     * Cancels the position timer and closes the player; the next start creates a new one, since a
     * closed Player cannot be reused.
     */
    public synchronized final void stopPlayback(){
        if(playTimer!=null)
            playTimer.cancel();
        if(mediaPlayer!=null)
            mediaPlayer.close();
    }
    
    private void showPlaylist(){
        // The playlist view is never shown for an empty list; the cursor opens on the playing
        // track.
        if(playlist.size()==0)
            return;
        synchronized(lock){
            cursor = currentIndex;
            mode = 1;
            repaintArea(0, 0, 0, 0, true);
        }
    }
    
    /**
     * Uses "artist - title" only when both are non-empty. Otherwise it strips the last four
     * characters of the file name, so "track.wav" becomes "track".
     */
    private static String trackLabel(final TrackInfo track){
        boolean isUnknown = false;
        String label = null;
        String artist = track.artist;
        String title = track.title;
        if(artist!=null&&title!=null&&!artist.equals("")&&!title.equals(""))
            label = artist+" - "+title;
        else
            isUnknown = true;
        if(isUnknown)
            label = track.fileName.substring(0, track.fileName.length()-4);
        return label;
    }
    
    private int randomIndex(){
        // A random index is taken as long as that entry has not played yet; otherwise the first
        // unplayed entry in list order is used. The list must not be empty, since nextInt needs a
        // positive bound.
        Random r = new Random(System.currentTimeMillis());
        int index = r.nextInt(playlist.size());
        TrackInfo item = (TrackInfo)playlist.elementAt(index);
        if(!item.played)
            return index;
        else{
            for(int i=0;i<playlist.size();i++){
                item = (TrackInfo)playlist.elementAt(i);
                if(!item.played)
                    return i;
            }
            // When every entry has played, the flags and history are reset and a fresh random
            // index starts a new round.
            for(int i=0;i<playlist.size();i++){
                item = (TrackInfo)playlist.elementAt(i);
                item.played = false;
            }
            history.removeAllElements();
            r = new Random(System.currentTimeMillis());
            return r.nextInt(playlist.size());
        }
    }
    
    public final void hideNotify(){
        // The test reduces to: keys locked, or the screen was hidden without opening the options
        // menu, or a resume is already pending. The MIDlet's own pause and resume-on-start flags
        // override it.
        if((keysLocked||(!keysLocked&&lastKey==0)||resumePending)&&
                !midlet.paused&&!midlet.resumeOnStart)
            if(hideTimer!=null){
                // Hidden again before the resume fired: the old timer is dropped and a fresh one
                // waits for showNotify; playback is already stopped.
                hideTimer.cancel();
                hideTimer = new Timer();
                resumePending = true;
            }else{
                // Saves the position so that showNotify can restart at the same second.
                midlet.playOffset = position;
                stopPlayback();
                resumePending = true;
                hideTimer = new Timer();
            }
        // Clears the marker so that the next hide counts as an interruption again.
        if(lastKey!=0)
            lastKey = 0;
    }
    
    public final void showNotify(){
        // Resumes one second after the screen returns, at the saved offset; the task cancels its
        // own timer before restarting.
        if(resumePending&&!midlet.paused&&!midlet.resumeOnStart){
            hideTask = new TimerTask(){
                public final void run(){
                    hideTimer.cancel();
                    repaintArea(0, 0, 0, 0, true);
                    startTrack(currentIndex, midlet.playOffset);
                }
            };
            hideTimer.schedule(hideTask, 1000);
        }
    }
    
    /**
     * Gives FileBrowser and other callers the live shared Vector.
     */
    public static Vector getPlaylist(){
        return playlist;
    }
    
}
