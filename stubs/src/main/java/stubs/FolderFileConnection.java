/*
 * Stand-in for a Siemens FileConnection on the phone: one file or folder of the folder
 * that stubs.PhoneFileSystem maps the phone's disks to. Its input streams can go back
 * to the mark from anywhere (mark(0) ... reset()), as the phone's do; its output streams
 * overwrite from an offset without cutting the file short.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import com.siemens.mp.io.file.FileConnection;

/**
 * Each stream opens its own RandomAccessFile on the one File, so streams keep separate positions,
 * and the empty close() leaves open streams working.
 */
public class FolderFileConnection implements FileConnection
{
    private final File file;

    FolderFileConnection(File file)
    {
        this.file = file;
    }

    public boolean exists()
    {
        return file.exists();
    }

    public void create() throws IOException
    {
        if (!file.createNewFile())
        {
            throw new IOException("cannot create " + file);
        }
    }

    public long fileSize() throws IOException
    {
        if (!file.isFile())
        {
            throw new IOException("no file " + file);
        }
        return file.length();
    }

    public boolean canRead()
    {
        return file.canRead();
    }

    public void setReadable(boolean readable)
    {
        file.setReadable(readable);
    }

    public void setWritable(boolean writable)
    {
        file.setWritable(writable);
    }

    public void truncate(long byteOffset) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try
        {
            if (byteOffset < raf.length())
            {
                raf.setLength(byteOffset);
            }
        }
        finally
        {
            raf.close();
        }
    }

    public Enumeration list() throws IOException
    {
        File[] entries = file.listFiles();
        if (entries == null)
        {
            throw new IOException("no folder " + file);
        }
        Arrays.sort(entries);
        Vector names = new Vector();
        for (int i = 0; i < entries.length; i++)
        {
            names.addElement(entries[i].getName() + (entries[i].isDirectory() ? "/" : ""));
        }
        return names.elements();
    }

    public InputStream openInputStream() throws IOException
    {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        return new InputStream()
        {
            private long mark;

            public int read() throws IOException
            {
                return raf.read();
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                return raf.read(b, off, len);
            }

            public long skip(long n) throws IOException
            {
                long from = raf.getFilePointer();
                long to = Math.min(raf.length(), from + Math.max(0, n));
                raf.seek(to);
                return to - from;
            }

            public int available() throws IOException
            {
                return (int) Math.min(Integer.MAX_VALUE, raf.length() - raf.getFilePointer());
            }

            public boolean markSupported()
            {
                return true;
            }

            public void mark(int readLimit)
            {
                try
                {
                    mark = raf.getFilePointer();
                }
                catch (IOException e)
                {
                    mark = 0;
                }
            }

            public void reset() throws IOException
            {
                raf.seek(mark);
            }

            public void close() throws IOException
            {
                raf.close();
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException
    {
        return openOutputStream(0);
    }

    public OutputStream openOutputStream(long byteOffset) throws IOException
    {
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(byteOffset);
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                raf.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                raf.write(b, off, len);
            }

            public void close() throws IOException
            {
                raf.close();
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        return new DataOutputStream(openOutputStream());
    }

    public void close()
    {
    }
}
