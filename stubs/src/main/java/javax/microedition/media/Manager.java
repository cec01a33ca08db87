/*
 * Stand-in for the phone's media player (MMAPI Manager): MicroEmulator 2.0.4's own
 * createPlayer(String) returns null. This class comes before MicroEmulator's on the
 * class path; it opens file: locators through stubs.PhoneFileSystem and plays them
 * silently in real time (stubs.SilentPlayer).
 */
package javax.microedition.media;

import java.io.IOException;

import stubs.PhoneFileSystem;
import stubs.SilentPlayer;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        // A null locator fails with NullPointerException here; MMAPI throws
        // IllegalArgumentException.
        return new SilentPlayer(PhoneFileSystem.toFile(locator));
    }
}
