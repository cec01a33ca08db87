/*
 * Stand-in for the Siemens file API: the roots of the phone's file system,
 * 0:/ (phone memory) and 4:/ (memory card), as stubs.PhoneFileSystem keeps them.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

import stubs.PhoneFileSystem;

public class FileSystemRegistry
{
    public static Enumeration listRoots()
    {
        Vector roots = new Vector();
        for (int i = 0; i < PhoneFileSystem.ROOTS.length; i++)
        {
            roots.addElement(PhoneFileSystem.ROOTS[i] + ":/");
        }
        return roots.elements();
    }
}
