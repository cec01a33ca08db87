/*
 * Stand-in for the Siemens file API (com.siemens.mp.io.file) of x65/x75 phones:
 * only the members MpS calls. Implemented by stubs.FolderFileConnection.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection
{
    boolean exists();

    void create() throws IOException;

    long fileSize() throws IOException;

    boolean canRead();

    void setReadable(boolean readable) throws IOException;

    void setWritable(boolean writable) throws IOException;

    void truncate(long byteOffset) throws IOException;

    Enumeration list() throws IOException;

    OutputStream openOutputStream(long byteOffset) throws IOException;
}
