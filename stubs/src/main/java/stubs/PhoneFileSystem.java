/*
 * Stand-in for the phone's file system. A folder of this machine, named by the setting
 * -Dphone.dir (default "phone"), holds one subfolder a root: "0" is 0:/ (phone memory,
 * with Misc/MpS/ and Pictures/), "4" is 4:/ (memory card). Named with MicroEmulator's
 * --impl, it registers itself for file: URLs, so that Connector.open("file:///0:/...")
 * returns a com.siemens.mp.io.file.FileConnection over that folder.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class PhoneFileSystem extends ConnectorAdapter implements ImplementationInitialization
{
    public static final String[] ROOTS = {"0", "4"};

    public static File toFile(String url) throws IOException
    {
        String path = url.startsWith("file:///") ? url.substring(8) : url;
        int colon = path.indexOf(":/");
        if (colon < 0)
        {
            throw new IOException("not on a phone disk: " + url);
        }
        File phone = new File(System.getProperty("phone.dir", "phone"));
        return new File(new File(phone, path.substring(0, colon)), path.substring(colon + 2));
    }

    public void registerImplementation(Map parameters)
    {
        String[] folders = {"0:/Misc/MpS", "0:/Pictures", "4:/"};
        for (int i = 0; i < folders.length; i++)
        {
            try
            {
                toFile(folders[i]).mkdirs();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart()
    {
    }

    public void notifyMIDletDestroyed()
    {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException
    {
        return new FolderFileConnection(toFile(name));
    }
}
