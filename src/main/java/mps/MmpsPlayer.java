/*
 * Runs the player MIDlet: it restores saved settings into PlayerScreen's static fields, shows the
 * PlayerScreen canvas and picks a playlist at start. The playlist comes from a binary playlist
 * named as the second command-line argument, and otherwise from the path stored in MpS.cfg.
 * Settings live in MpS.db in a fixed 100-byte layout. saveSettings writes a 20-byte header plus an
 * 80-byte zero-padded skin name, and loadSettings reads the same fields in the same order, so any
 * change must be made to both. pauseApp stops playback and sets paused, and the next startApp then
 * restarts the current track from a one-shot timer.
 */
package mps;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.FileBrowser;
import unnamed.PlayerScreen;

public class MmpsPlayer extends MIDlet
{
    /**
     * Settings are loaded before the PlayerScreen is built, so any static fields it reads already
     * hold the saved values.
     */
    public MmpsPlayer()
    {
        loadSettings();

        canvas = new PlayerScreen(this);
        canvas.setFullScreenMode(true);
     
    }
    
    
    /**
     * On a first start (paused false) a playlist is loaded and playback is left to loadPlaylist.
     * After a pause no playlist is reloaded; the track at PlayerScreen.currentIndex is restarted
     * at playOffset.
     */
    public void startApp() throws MIDletStateChangeException 
    {
        // Stays true unless a non-empty playlist came from the command line; while true, the
        // config playlist is tried as a fallback.
        boolean autoPlay   = true;
        String playlistUrl = null;
        
        if(paused)
        {
            canvas.resumePending = false;
            resumeOnStart = true;
        }
        else 
        {   
            // get commandline
            String[] params = com.siemens.mp.MIDlet.getCommandLine();

            // try load playlist from commandline
            if(params.length > 1 && FileBrowser.isPlaylist(params[1]))
            {
                // Backslashes become forward slashes, so a path like "a\b.pl" is read as "a/b.pl".
                playlistUrl = params[1].replace('\\','/');
                Vector playlist = FileBrowser.readBinaryPlaylist(playlistUrl);
            
                // An empty playlist leaves autoPlay true, so the config fallback below still runs.
                if (playlist.size() > 0)
                {
                    autoPlay = false;
                    PlayerScreen.playlistPath = playlistUrl;
                    canvas.loadPlaylist(playlist, 0, 0);
                }
            }

            // otherwise autoreload last playlist
            if (autoPlay)
            {
                loadPlaylistFromConfig();
            }
        }
        
        Display.getDisplay(this).setCurrent(canvas);

        // resume previous status after pause
        if(paused)
        {
          // The task cancels and clears its own timer when it fires, so it runs once, 2000 ms
          // after the canvas is shown.
          autoPlayTimer = new Timer();
          autoPlayTask = new TimerTask()
          {
            public final void run()
            {
                autoPlayTimer.cancel();
                autoPlayTimer = null;

                canvas.startTrack(PlayerScreen.currentIndex, playOffset);
            }
          };
          autoPlayTimer.schedule(autoPlayTask, 2000);
        }
    }
    
    
    /**
     * The hide timer and playback are stopped before notifyPaused. resumeRequest then asks the
     * application manager to bring the MIDlet back, which leads to the resume branch of startApp.
     */
    public void pauseApp()
    {
        paused = true;

        if(canvas.hideTimer != null)
        {
          canvas.hideTimer.cancel();
          canvas.hideTimer = null;
        }

        canvas.stopPlayback();

        notifyPaused();

        resumeRequest();
    }
    
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        notifyDestroyed();
    }

    
    /**
     * exitPosition is copied from the canvas before saveSettings so the current position is
     * written to MpS.db. destroyApp(true) only calls notifyDestroyed.
     */
    public final void quit()
    {
        try
        {
            PlayerScreen.exitPosition = canvas.position;
            saveSettings();
            if(canvas.mediaPlayer != null)
            {
                canvas.mediaPlayer.close();
            }
            destroyApp(true);
        }
        catch(MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    
    /**
     * Only playFrom 0 ("last") and 1 ("first") load anything; any other value, such as 2
     * ("nothing") in the setup screen, falls to default and does nothing.
     */
    public final void loadPlaylistFromConfig()
    {
        switch(PlayerScreen.playFrom)
        {
            case 0:
            case 1:
            
                FileConnection con = null;
                InputStream is     = null;
                byte[] data        = null;
                
                try
                {
                    // Opened for read and write so a missing file can be created. A new file has
                    // size 0 and is then skipped by the length check below.
                    con = (FileConnection) Connector.open("file:///" + dataFolder + "MpS.cfg", Connector.READ_WRITE);
                    if(!con.exists())
                    {
                      con.create();
                    }
                    is = con.openInputStream();
                    
                    long len = con.fileSize();
                    
                    // Content shorter than 8 bytes counts as no stored path and leaves data null.
                    if(len >= 8)
                    {
                      data = new byte[(int)(len)];

                      is.read(data);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try 
                    {
                        if(is != null)
                        {
                          is.close();
                        }
                        if (con != null)
                        {
                            con.close();
                        }
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(data != null)
                {
                    String url = null;

                    try
                    {
                      // The whole file content is taken as the playlist URL, decoded as UTF-8.
                      url = new String(data, "utf-8");
                    }
                    catch(UnsupportedEncodingException e)
                    {
                      e.printStackTrace();
                    }

                    if(url != null)
                    {
                        Vector playlist = null;
                        
                        // The binary playlist format is checked first, then M3U; any other
                        // extension leaves playlist null and nothing is loaded.
                        if(FileBrowser.isPlaylist(url))
                        {
                          playlist = FileBrowser.readBinaryPlaylist(url);
                        }
                        else if(FileBrowser.isM3u(url))
                        {
                          playlist = FileBrowser.readM3uPlaylist(url);
                        }
                        
                        if(playlist != null && playlist.size() > 0)
                        {
                          PlayerScreen.playlistPath = url;
                          // With playFrom 0, saveExitTime true, currentIndex 3 and exitPosition
                          // 75, the call is loadPlaylist(playlist, 3, 75); with playFrom 1 it is
                          // always loadPlaylist(playlist, 0, 0).
                          boolean first = PlayerScreen.playFrom == 1;
                          int startPosition = PlayerScreen.saveExitTime && !first ? PlayerScreen.exitPosition : 0;
                          canvas.loadPlaylist(playlist, first ? 0 : PlayerScreen.currentIndex, startPosition);
                        }
                    }
                }
                break;
          default:            
        }
    }

    
    /**
     * Applies MpS.db only when it is exactly 100 bytes; a missing file or any other size keeps the
     * current PlayerScreen values. Byte layout: 0 volume, 1 muted, 2 shuffle, 3 time display mode,
     * 4-5 current index, 6-8 text color, 9 time offset, 10 save exit time, 11-12 exit position, 13
     * flag bits, 14 frame color blue, 15-17 highlight color, 18 play-from, 19 skin name length, 20
     * onward skin name.
     */
    public static void loadSettings()
    {
      final int size           = 100;
      byte[] data              = new byte[size]; 
      FileConnection con = null;
      InputStream is           = null;
      int counter              = 0;
      
      try
      {
          con = (FileConnection) Connector.open("file:///" + dataFolder + "MpS.db", Connector.READ_WRITE);
          if(!con.exists())
          {
             // Returning inside try still runs the finally block, which closes the connection.
             return; 
          }
          int len = (int)con.fileSize();
          if(len == size)
          {
              is = con.openInputStream();
              is.read(data);
              
              PlayerScreen.volume                          = data[counter]; counter++;
              PlayerScreen.muted                           = data[counter] == 1; counter++;
              PlayerScreen.shuffle                         = data[counter] == 1; counter++;
              PlayerScreen.timeDisplayMode                 = data[counter]; counter++;
              // Big-endian unsigned 16 bits: bytes 0x01, 0x2C give 300.
              PlayerScreen.currentIndex = (data[counter] & 0xFF) << 8 | (data[counter+1] & 0xFF); counter+=2;
              
              PlayerScreen.textColor = new int[]{data[counter] & 0xFF, data[counter+1] & 0xFF,  data[counter+2] & 0xFF}; counter+=3;  
              // Only signed values from -12 to 12 are kept, matching the 25 entries of the setup
              // time-offset list; any other value resets to 0.
              PlayerScreen.timeZoneOffset                  = data[counter] <= 12 && data[counter] >= -12 ? data[counter] : 0; counter++;
              PlayerScreen.saveExitTime   = data[counter] == 1; counter++;
              PlayerScreen.exitPosition    = (data[counter] & 0xFF) << 8 | (data[counter+1] & 0xFF); counter+=2;
              // Both flags share byte 13 (bit 0 scrolling, bit 1 auto return; 3 sets both), so
              // counter advances only after the second read.
              PlayerScreen.scrollingTitles = (data[counter] & 0x01) == 1; 
              PlayerScreen.autoReturn   = (data[counter] & 0x02) == 2; counter++;

              // Only the third element of frameColor is stored, so that array must already exist
              // with at least three elements.
              PlayerScreen.frameColor[2] = data[counter] & 0xFF; counter++;  
              PlayerScreen.highlightColor = new int[]{data[counter] & 0xFF, data[counter+1] & 0xFF,  data[counter+2] & 0xFF}; counter+=3;  
              
              PlayerScreen.playFrom = data[counter]; counter++;
              
              // The length byte is signed; values above 127 read as negative and the name is
              // skipped. A length that runs past the 100-byte buffer makes new String throw, and
              // the catch keeps every field already assigned above.
              int skinNameLen = data[counter]; counter++;

              if (skinNameLen > 0)
              {
                  PlayerScreen.skinFile = new String(data, counter, skinNameLen, "utf-8");
              }
          }
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
      finally
      {
          try 
          {
              if(is != null)
              {
                is.close();
              }
              if (con != null)
              {
                  con.close();
              }
          }
          catch(IOException e)
          {
              e.printStackTrace();
          }
      }
    }

    
    /**
     * Writes the same layout loadSettings reads: 20 header bytes, then the skin name in an 80-byte
     * field, 100 bytes in all. That total is the exact size loadSettings accepts.
     */
    public static void saveSettings()
    {
        final int size = 20;
        byte[] data  = new byte[size]; 
        int counter  = 0;
        FileConnection con = null;
        OutputStream os    = null;
        
        data[counter] = PlayerScreen.volume;                                  counter++;
        data[counter] = (byte)(PlayerScreen.muted ? 1 : 0);                   counter++;
        data[counter] = (byte)(PlayerScreen.shuffle ? 1 : 0);                 counter++;
        data[counter] = PlayerScreen.timeDisplayMode;                         counter++;
        // Only the low 16 bits are kept, high byte first: 300 becomes 0x01, 0x2C.
        data[counter] = (byte)(PlayerScreen.currentIndex >> 8 & 0xFF);        counter++;
        data[counter] = (byte)(PlayerScreen.currentIndex >> 0 & 0xFF);        counter++;
        
        data[counter] = (byte)PlayerScreen.textColor[0]; counter++;
        data[counter] = (byte)PlayerScreen.textColor[1]; counter++;
        data[counter] = (byte)PlayerScreen.textColor[2]; counter++;
        
        data[counter] = PlayerScreen.timeZoneOffset;                           counter++;
        data[counter] = (byte)(PlayerScreen.saveExitTime ? 1 : 0);             counter++;
        data[counter] = (byte)(PlayerScreen.exitPosition >> 8 & 0xFF);             counter++;
        data[counter] = (byte)(PlayerScreen.exitPosition >> 0 & 0xFF);             counter++;
        
        data[counter] = (byte)((PlayerScreen.scrollingTitles ? 0x01 : 0) | (PlayerScreen.autoReturn ? 0x02 : 0));
        counter++;
                      
        data[counter] = (byte)PlayerScreen.frameColor[2];                          counter++;

        data[counter] = (byte)PlayerScreen.highlightColor[0]; counter++;
        data[counter] = (byte)PlayerScreen.highlightColor[1]; counter++;
        data[counter] = (byte)PlayerScreen.highlightColor[2]; counter++;
        
        data[counter] = (byte)PlayerScreen.playFrom; counter++;
        
        try
        {
            // counter is 19 here, the skin name length byte. If encoding fails the byte stays 0
            // and no name is written.
            if (PlayerScreen.skinFile != null)
            {
                data[counter] = (byte)PlayerScreen.skinFile.getBytes("utf-8").length;
            }
            else
            {
                data[counter] = 0;
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        try
        {
          con = (FileConnection) Connector.open("file:///" + dataFolder + "MpS.db", Connector.READ_WRITE);
          if(!con.exists())
          {
              con.create();
          }
          os = con.openOutputStream();

          os.write(data); 

          // Zero-filled, so with no skin name the trailing 80 bytes are all zeros and the file
          // still reaches 100 bytes.
          byte[] skinFileNameFixedLenBuff = new byte[80];
          
          // data[counter] is the name length just stored; 0 means the built-in skin.
          if (data[counter] != 0)
          {
              byte[] b = PlayerScreen.skinFile.getBytes("utf-8");
              
              System.arraycopy(b, 0, skinFileNameFixedLenBuff, 0, b.length);
          }
          
          os.write(skinFileNameFixedLenBuff);
          
          os.flush();
        }
        catch(Exception e){ e.printStackTrace(); }             
        finally {
          try 
          {
            if(os != null){ os.close(); }
            if(con != null){ con.close(); }
          }
          catch(IOException e){ e.printStackTrace(); }
        }
    }

    
    /**
     * The one canvas this MIDlet shows; SetupScreen switches back to it when it closes.
     */
    public PlayerScreen canvas;

    /**
     * Start position passed to startTrack when playback resumes after a pause.
     */
    public int playOffset;
    /**
     * Set by pauseApp; it selects the resume branch in startApp instead of loading a playlist.
     */
    public boolean paused;
    public boolean resumeOnStart;
    
    private TimerTask autoPlayTask;
    
    private Timer autoPlayTimer;
    
    public static String dataFolder = System.getProperty("com.siemens.mp.systemfolder.misc") + "/MpS/";
}
