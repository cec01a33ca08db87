/*
 * Stand-in for the Siemens command line (com.siemens.mp.MIDlet.getCommandLine()).
 * params[0] names the MIDlet; params[1] is there only when the start passes a file
 * to open through the setting -Dphone.commandline=... (Siemens style, e.g. 0:\Music\a.plt).
 */
package com.siemens.mp;

public class MIDlet
{
    public static String[] getCommandLine()
    {
        String file = System.getProperty("phone.commandline");
        if (file == null || file.length() == 0)
        {
            return new String[] {"MpS"};
        }
        return new String[] {"MpS", file};
    }
}
