/*
 * Stand-in for the phone's audio device: a Player that plays a file silently in real time.
 * The media's length comes from the audio itself through javax.sound.sampled (WAV built in,
 * MP3 through mp3spi), read when the player is created; a format it can't read plays until
 * stopped. Its listeners get started, stopped, endOfMedia and closed; it is its own
 * VolumeControl.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * A start arms a Timer for the unplayed rest of the known length, whose task sends endOfMedia;
 * stop adds the elapsed time to playedMs and cancels that Timer.
 */
public class SilentPlayer implements Player, VolumeControl
{
    private final long durationMs;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long playedMs;
    private long startedAt;
    private Timer end;
    private int level = 100;
    private boolean muted;

    public SilentPlayer(File file) throws IOException
    {
        if (!file.isFile())
        {
            throw new IOException("cannot open " + file);
        }
        durationMs = lengthOf(file);
    }

    private static long lengthOf(File file)
    {
        try
        {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            Map properties = format.properties();
            if (properties.get("duration") instanceof Long && ((Long) properties.get("duration")).longValue() > 0)
            {
                return ((Long) properties.get("duration")).longValue() / 1000;
            }
            if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0)
            {
                return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            }
        }
        catch (Exception e)
        {
            // a format javax.sound can't read: it plays until stopped
        }
        return TIME_UNKNOWN;
    }

    public void realize()
    {
        checkOpen();
        if (state < REALIZED)
        {
            state = REALIZED;
        }
    }

    public void prefetch()
    {
        realize();
        if (state < PREFETCHED)
        {
            state = PREFETCHED;
        }
    }

    public void start()
    {
        prefetch();
        synchronized (this)
        {
            if (state == STARTED)
            {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            if (durationMs != TIME_UNKNOWN)
            {
                end = new Timer();
                end.schedule(new TimerTask()
                {
                    public void run()
                    {
                        endOfMedia();
                    }
                }, Math.max(0, durationMs - playedMs));
            }
        }
        send(PlayerListener.STARTED);
    }

    private void endOfMedia()
    {
        synchronized (this)
        {
            if (state != STARTED)
            {
                return;
            }
            end = null;
            playedMs = durationMs;
            state = PREFETCHED;
        }
        send(PlayerListener.END_OF_MEDIA);
    }

    public void stop()
    {
        synchronized (this)
        {
            if (state != STARTED)
            {
                return;
            }
            playedMs += System.currentTimeMillis() - startedAt;
            cancelEnd();
            state = PREFETCHED;
        }
        send(PlayerListener.STOPPED);
    }

    public void close()
    {
        synchronized (this)
        {
            if (state == CLOSED)
            {
                return;
            }
            cancelEnd();
            state = CLOSED;
        }
        send(PlayerListener.CLOSED);
    }

    private void cancelEnd()
    {
        if (end != null)
        {
            end.cancel();
            end = null;
        }
    }

    private void checkOpen()
    {
        if (state == CLOSED)
        {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * CLOSED gets the media time as its data here, while an MMAPI Player sends null with CLOSED.
     */
    private void send(String event)
    {
        Object[] targets;
        synchronized (listeners)
        {
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
        }
        Long time = new Long(getMediaTime());
        for (int i = 0; i < targets.length; i++)
        {
            ((PlayerListener) targets[i]).playerUpdate(this, event, time);
        }
    }

    /**
     * Leaves the state as it is, whereas an MMAPI Player in PREFETCHED goes back to REALIZED.
     */
    public void deallocate()
    {
    }

    public long setMediaTime(long now) throws MediaException
    {
        throw new MediaException("not supported");
    }

    public synchronized long getMediaTime()
    {
        return (playedMs + (state == STARTED ? System.currentTimeMillis() - startedAt : 0)) * 1000;
    }

    public synchronized int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return durationMs == TIME_UNKNOWN ? TIME_UNKNOWN : durationMs * 1000;
    }

    /**
     * Throws in every state; an MMAPI Player throws only when UNREALIZED or CLOSED.
     */
    public String getContentType()
    {
        throw new IllegalStateException("not supported");
    }

    /**
     * The count is ignored, so media plays once; MMAPI repeats it and rejects 0.
     */
    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[] {this};
    }

    public Control getControl(String type)
    {
        return type.endsWith("VolumeControl") ? this : null;
    }

    public void setMute(boolean mute)
    {
        muted = mute;
    }

    public boolean isMuted()
    {
        return muted;
    }

    /**
     * Sends no VOLUME_CHANGED event, unlike an MMAPI VolumeControl.
     */
    public int setLevel(int newLevel)
    {
        level = Math.max(0, Math.min(100, newLevel));
        return level;
    }

    public int getLevel()
    {
        return level;
    }
}
