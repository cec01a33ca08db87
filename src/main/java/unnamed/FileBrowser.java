/*
 * Shows a list-based file browser over the device file system, lets the user pick audio files,
 * folders or playlist files, and reads and writes playlists in two formats. The constructor lists
 * the disk roots and opens the last browsed folder; loadDirectory builds the entries for the
 * current mode, and commandAction handles every key press, either moving to another folder or
 * passing the chosen tracks through openItem to finishSelection. State crosses screens through the
 * static history stack and PlayerScreen.browserPath, so returning to the browser restores both the
 * folder and the highlighted row. savePlaylist, readBinaryPlaylist and readM3uPlaylist share the
 * 1/2/3 type codes for mp3, wav and aac.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mps.MmpsPlayer;

public final class FileBrowser implements CommandListener {

	private Command openCommand, selectCommand, saveCommand;
	private Command backCommand;

	private String currentPath = "";

        /**
         * Label of the entry that moves one folder up; commandAction and openItem recognise it by
         * comparing entry text to this value.
         */
        private String parentDirName = "..";

	/**
	 * Disk list labels, built once in the constructor and reused whenever currentPath becomes
	 * empty.
	 */
	private String[] diskNames;
	/**
	 * Texts of the rows now shown, in list order, so a list index maps directly to the entry name.
	 */
	private String[] entryNames;
        /**
         * Each element is "Disk " followed by a root name; commandAction strips those five
         * characters to get the root path.
         */
        private Vector diskEntries = new Vector();

	private MmpsPlayer player;

        /**
         * Shared with other screens; replaced by a new List on every showList call.
         */
        public static List list;

	public static String mp3Extension = ".mp3";
	public static String m3uExtension = ".m3u";
	public static String pltExtension = ".plt";
        public static String aacExtension = ".aac";
        public static String wavExtension = ".wav";
	private Image[] icons;
        private int selectedIndex;
        /**
         * Stack of row indices shared by every browser instance: an index is pushed when entering
         * a folder or leaving the browser and popped to reselect that row when coming back or
         * going up.
         */
        public static Stack history;
        /**
         * When true, showList pops the history stack to restore the highlighted row; commandAction
         * clears it on every command and sets it only when going up.
         */
        private boolean restoreSelection = false;

        private int mode = 0;
	//0 - open
	//1 - add to playlist
	//2 - select m3u/plt
	//3 - select folder for save
        private Vector selectedIndices = new Vector();




	/**
	 * Every root becomes one "Disk " entry with the disk icon, so diskNames and icons stay the
	 * same length and index-aligned as List requires.
	 */
	public FileBrowser(MmpsPlayer player, int mode) {

                Enumeration en = FileSystemRegistry.listRoots();
                Vector icn = new Vector();

                while (en.hasMoreElements()){
                  diskEntries.addElement("Disk "+en.nextElement());

                  icn.addElement(PlayerScreen.diskIcon);
                }

                diskNames = new String[diskEntries.size()];
                diskEntries.copyInto(diskNames);

                icons = new Image[icn.size()];
                icn.copyInto(icons);

		this.mode = mode;

		openCommand = new Command("Open", Command.ITEM, 2);

		// Mode 3 gets a Save command instead of Select, so selectCommand stays null in that mode
		// and saveCommand stays null in the others.
		if (mode==3)
                  saveCommand = new Command("Save", Command.ITEM, 1);
		else
                  selectCommand = new Command("Select", Command.ITEM, 1);

		// The empty label leaves the soft key text to the platform for the BACK type.
		backCommand = new Command("", Command.BACK, 1);

		this.player = player;

		if (history==null)
                  history = new Stack();

                // Starts in the folder remembered from the last visit and reselects the row saved
                // on the history stack at that time.
                currentPath = PlayerScreen.browserPath;
                restoreSelection = true;
                loadDirectory(currentPath);
	}

	private void showList(String[] entries, Image[] icons) {
		// The title text depends on mode, with leading spaces padding the title.
		list = new List(mode==3?"        Select dir":mode==2?"       Select file":"     Select dir/file", List.IMPLICIT , entries, icons);

                // The popped index is clamped to the last row, because the folder may now hold
                // fewer entries; for example a saved index 7 on a five-row list selects row 4.
                if (!history.empty() && restoreSelection)
                  list.setSelectedIndex(Math.min(((Integer)history.pop()).intValue(), entries.length-1), true);

		// In IMPLICIT mode pressing select fires SELECT_COMMAND, which commandAction treats the
		// same as Open.
		list.setSelectCommand(List.SELECT_COMMAND);

                list.addCommand(openCommand);

                list.addCommand(backCommand);
                if (mode==3)
                  list.addCommand(saveCommand);
                else
                  list.addCommand(selectCommand);

		list.setCommandListener(this);

		Display.getDisplay(player).setCurrent(list);
	}

	/**
	 * Loads a directory and shows the entries matching the current mode in the list.
	 *
	 * @param path - directory path
	 */
	private void loadDirectory(String path) {
		// If no path specified, show the list of the available disks.
		if (path.equals("")) {
			// entryNames must point at the shown array so list indices resolve to disk labels in
			// commandAction.
			entryNames = diskNames;
			showList(diskNames,icons);
			return;
		}

		Vector v = new Vector();
		Vector icn = new Vector();

		FileConnection fc = null;
		Enumeration en = null;

		// If opening or listing fails, en stays null and the folder shows only the parent entry,
		// since that entry is added in finally.
		try {
			fc = (FileConnection) Connector.open("file:///" + path);
			en = fc.list();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The parent dir entry always comes first.
			v.addElement(parentDirName);
			// The null icon keeps icon indices aligned with entry indices for the parent row.
			icn.addElement(null);
			try {
				if (fc != null)
					fc.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		// Filtering by mode: mode 0 shows folders and audio files, mode 1 adds .plt and .m3u
		// playlists, modes 2 and 3 show folders and playlists only.
		while (en != null && en.hasMoreElements()) {
			String fileName = (String) en.nextElement();
			if (fileName.endsWith("/")) {
                          icn.addElement(PlayerScreen.folderIcon);
			} else if (mode!=2&&mode!=3&&isMp3(fileName)) {
                          icn.addElement(PlayerScreen.mp3Icon);
			} else if (mode!=2&&mode!=3&&isWav(fileName)) {
                          icn.addElement(PlayerScreen.wavIcon);
                        } else if (mode!=2&&mode!=3&&isAac(fileName)) {
                          icn.addElement(PlayerScreen.aacIcon);
			} else if (mode!=0&&isPlaylist(fileName)) {
                          icn.addElement(PlayerScreen.playlistIcon);
                        } else if (mode!=0&&isM3u(fileName)) {
                          icn.addElement(PlayerScreen.m3uIcon);
			} else {
                          // Entries not matching the mode are not shown.
                          continue;
			}
			// Only entries that got an icon above reach this line, which keeps v and icn the same
			// length.
			v.addElement(fileName);
		}

		entryNames = new String[v.size()];
		v.copyInto(entryNames);

		Image[] iconList = new Image[icn.size()];
                icn.copyInto(iconList);

		showList(entryNames, iconList);
	}

	/**
	 * Walks a folder tree depth first and appends a TrackInfo for each mp3, wav or aac file found,
	 * with type codes 1, 2 and 3; a folder that cannot be opened adds nothing.
	 */
	private void collectFiles(String path, Vector addTo) {
		Enumeration en = null;

		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open("file:///" + path);
                        // The connection is closed in finally before the enumeration is read, so
                        // only the names already returned by list() are used.
                        en = fc.list();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
                  try {
                        if (fc != null)
                          fc.close();
                  } catch (IOException e2) {
                                e2.printStackTrace();
                  }
		}

		while (en.hasMoreElements()) {
			String fileName = (String) en.nextElement();

			if (fileName.endsWith("/")) {
				// Folder names from list() end in '/', so plain concatenation yields a valid child
				// path such as "E:/Music/" + "Rock/".
				collectFiles(path + fileName, addTo);
			} else if (isMp3(fileName)) {
				addTo.addElement(new TrackInfo(fileName, path, (byte)1));
			} else if (isWav(fileName)) {
                          addTo.addElement(new TrackInfo(fileName, path, (byte)2));
                        } else if (isAac(fileName)) {
                          addTo.addElement(new TrackInfo(fileName, path, (byte)3));
                        }
		}
	}

	/**
	 * Handles navigation, marking of files, opening and saving.
	 */
	public final void commandAction(Command c, Displayable d) {
            // Cleared on every command so only the go-up branch below restores a remembered row.
            restoreSelection = false;
            selectedIndex = list.getSelectedIndex();
            // An index of -1 means no row is selected; then only the Back handling at the end can
            // run.
            if (selectedIndex == -1)
                  ;
            else {
		boolean isMp3 = isMp3(entryNames[selectedIndex]);
                boolean isWav = isWav(entryNames[selectedIndex]);
                boolean isAac = isAac(entryNames[selectedIndex]);
		boolean isPlt = isPlaylist(entryNames[selectedIndex]);
                boolean isM3u = isM3u(entryNames[selectedIndex]);

		// Select and Save are handled here; Open and the implicit select go to the navigation
		// branch below.
		if(c!=openCommand&&c!=List.SELECT_COMMAND) {
                  if (c==selectCommand) {
                    // Select on a playable or playlist file toggles its mark: a marked file
                    // returns to its type icon, an unmarked one gets the select icon and is
                    // recorded in selectedIndices.
                    if (isMp3||isWav||isPlt||isAac||isM3u) {
                      Integer si = new Integer(selectedIndex);

                      if (selectedIndices.contains(si)) {
                        selectedIndices.removeElement(si);
                        String s = list.getString(selectedIndex);
                        Image iconMark = null;
                        if (isMp3)
                          iconMark = PlayerScreen.mp3Icon;
                        else if (isWav)
                          iconMark = PlayerScreen.wavIcon;
                        else if (isPlt)
                          iconMark = PlayerScreen.playlistIcon;
                        else if (isAac)
                          iconMark = PlayerScreen.aacIcon;
                        else if (isM3u)
                          iconMark = PlayerScreen.m3uIcon;
                        list.set(selectedIndex,s,iconMark);
                      } else {
                        selectedIndices.addElement(si);
                        String s = list.getString(selectedIndex);
                        list.set(selectedIndex,s,PlayerScreen.selectIcon);
                      }
                    } else {
                      if (selectedIndices.size() > 0) {
                        Enumeration en = selectedIndices.elements();
                        while (en.hasMoreElements()) {
                          int i = ((Integer)en.nextElement()).intValue();

                          String s = list.getString(i);
                          if (isMp3(s))
                            list.set(i,s,PlayerScreen.mp3Icon);
                          else if (isWav(s))
                            list.set(i,s,PlayerScreen.wavIcon);
                          else if (isAac(s))
                            list.set(i,s,PlayerScreen.aacIcon);
                          else if (isPlaylist(s))
                            list.set(i,s,PlayerScreen.playlistIcon);
                        }
                      }
                      String s = list.getString(selectedIndex);
                      list.set(selectedIndex,s,PlayerScreen.selectIcon);

                      try {
                        // The short pause is taken before openItem runs; openItem is in finally so
                        // it also runs if the sleep is interrupted.
                        Thread.sleep(100);
                      } catch (InterruptedException e) {
                        e.printStackTrace();
                      } finally {
                        openItem(entryNames[selectedIndex]);
                      }
                    }
                  } else if (c==saveCommand)
                  {
                    // Save returns to the player screen before writing, storing the folder so the
                    // next browser opens here again.
                    PlayerScreen caller = player.canvas;
                    PlayerScreen.browserPath = currentPath;
                    caller.current = caller;

                    Display.getDisplay(player).setCurrent(caller);

                    // Writes the current playlist into the chosen folder under the name held in
                    // pendingName, replacing any existing file of that name.
                    savePlaylist(currentPath+caller.pendingName, PlayerScreen.getPlaylist(), true);

                  }
                } else
                {
                  // Going up from "E:/Music/Rock/": dropping two characters gives "E:/Music/Roc",
                  // its last '/' is at index 8, so the new path is "E:/Music/"; from a root such
                  // as "E:/" no '/' is left and the path becomes "", which shows the disks.
                  if (entryNames[selectedIndex].equals(parentDirName))
                  {
                    String cp = currentPath.substring(0,currentPath.length()-2);
                    cp = currentPath.substring(0,cp.lastIndexOf('/')+1);
                    currentPath = cp;
                    // Going up pops the row index pushed when this folder was entered.
                    restoreSelection = true;
                  } else
                  if (diskEntries.contains(entryNames[selectedIndex]))
                  {
                    int index = diskEntries.indexOf(entryNames[selectedIndex]);
                    // Removes the five-character "Disk " prefix, so "Disk E:/" yields "E:/".
                    currentPath = ((String)diskEntries.elementAt(index)).substring(5);
                    history.push(new Integer(selectedIndex));
                  } else if (entryNames[selectedIndex].endsWith("/"))
                  {
                      currentPath += entryNames[selectedIndex];
                      history.push(new Integer(selectedIndex));
                  } else {
                      // If rows are marked, Open ignores the highlighted row and builds one track
                      // list from all marked rows in marking order, expanding each playlist into
                      // its tracks.
                      if (selectedIndices.size() > 0) {
                        Vector ti = new Vector();

                        Enumeration en = selectedIndices.elements();
                        while (en.hasMoreElements()) {
                          int i = ((Integer)en.nextElement()).intValue();

                          String s = list.getString(i);

                          if (isMp3(s)) {
				ti.addElement(new TrackInfo(s, currentPath, (byte) 1));
			  } else
                          if (isWav(s)) {
                                ti.addElement(new TrackInfo(s, currentPath, (byte) 2));
                          } else
                          if (isAac(s)) {
                                ti.addElement(new TrackInfo(s, currentPath, (byte) 3));
                          } else
                          if (isPlaylist(s))
                          {
                            Vector loaded = readBinaryPlaylist(currentPath+s);
                            if (loaded.size() > 0) {
                              Enumeration ep = loaded.elements();
                              while (ep.hasMoreElements())
                                ti.addElement(ep.nextElement());
                            }
                          } else if (isM3u(s))
                          {
                            Vector loaded = readM3uPlaylist(currentPath+s);
                            if (loaded.size() > 0) {
                              Enumeration ep = loaded.elements();
                              while (ep.hasMoreElements())
                                ti.addElement(ep.nextElement());
                            }
                          }
                        }

                        // finishSelection clears the marks and leaves the browser, so the folder
                        // reload below must not run.
                        finishSelection(ti);
                        return;
                      } else
                      if (isMp3) {
                        openItem(entryNames[selectedIndex]);
                        return;
                      } else
                      if (isWav) {
                        openItem(entryNames[selectedIndex]);
                        return;
                      } else
                      if (isAac) {
                        openItem(entryNames[selectedIndex]);
                        return;
                      } else
                      if (isPlt) {
                        openItem(entryNames[selectedIndex]);
                        return;
                      } else
                      if (isM3u) {
                        openItem(entryNames[selectedIndex]);
                        return;
                      }
                      // Any other file type leaves the screen unchanged.
                      return;
                  }
                  // Reached only after navigation; marks belong to the old list, so they are
                  // dropped before the new folder is shown.
                  selectedIndices.removeAllElements();
                  loadDirectory(currentPath);
                }
            }

            // Back keeps the folder and row for the next visit and returns to whatever screen the
            // player canvas last showed.
            if (c==backCommand) {
              selectedIndices.removeAllElements();
              PlayerScreen.browserPath = currentPath;
              history.push(new Integer(selectedIndex));
              Display.getDisplay(player).setCurrent(player.canvas.current);
            }
	}

	/**
	 * Matches the last four characters case-insensitively, so "song.MP3" counts; a name must be
	 * longer than four characters, so ".mp3" alone does not.
	 */
	private static boolean isMp3(String filename) {
		boolean is = false;
		if (filename.length() > 4) {
			is = filename.substring(filename.length() - 4).equalsIgnoreCase(mp3Extension);
		}
		return is;
	}

	private static boolean isWav(String filename) {
		boolean is = false;
		if (filename.length() > 4) {
			is = filename.substring(filename.length() - 4).equalsIgnoreCase(wavExtension);
		}
		return is;
	}

	private static boolean isAac(String filename) {
		boolean is = false;
		if (filename.length() > 4) {
			is = filename.substring(filename.length() - 4).equalsIgnoreCase(aacExtension);
		}
		return is;
	}

        /**
         * Tests for the .plt extension of the binary playlist format; the rule matches isMp3.
         */
        public static boolean isPlaylist(String filename) {
                boolean is = false;
                if (filename.length() > 4) {
                        is = filename.substring(filename.length() - 4).equalsIgnoreCase(pltExtension);
                }
                return is;
        }

	public static boolean isM3u(String filename) {
		boolean is = false;
		if (filename.length() > 4) {
			is = filename.substring(filename.length() - 4).equalsIgnoreCase(m3uExtension);
		}
		return is;
	}

	/**
	 * Saves tracks as an m3u playlist or in the simple playlist format - 2-byte length, then file path
	 * @param path - playlist file path
	 * @param playlist - tracks
	 * @param override - overwrite if exists, otherwise append
	 */
        public static void savePlaylist(String path, Vector playlist, boolean override) {

                FileConnection fc = null;
                OutputStream outputStream = null;
                // Grows by copying into a new array for each track, so the data is complete before
                // the file is touched.
                byte[] output = new byte[0];

                boolean isM3u = isM3u(path);

                long offset = 0;

                try {
                  // Set before any writing, so the player records this path even if the write then
                  // fails.
                  PlayerScreen.playlistPath = path;
                  Enumeration pli = playlist.elements();

                  while (pli.hasMoreElements()) {
                        TrackInfo ti = (TrackInfo)pli.nextElement();

                        byte[] block;

                        if (isM3u) {
                          boolean isUnicode = false;

                          // Only characters before the last four, the extension, are checked; if
                          // any is above 255, character 31 is inserted between folder and file
                          // name, and readM3uPlaylist later drops it through trim.
                          for (int i=0;i<ti.fileName.length()-4;i++)
                            if (ti.fileName.charAt(i)>255)
                            {
                              isUnicode = true;
                              break;
                            }
			// Each m3u line is the full path with '/' turned into '\' and a CR LF end, for example
			// "E:/a.mp3" becomes "E:\a.mp3\r\n" in UTF-8.
			block =
				(ti.folder + (isUnicode?String.valueOf((char)31):"") + ti.fileName + (char) 0x0d + (char) 0x0a).replace('/','\\').getBytes("utf-8");
			  
                        } else {
                          byte[] uc = (ti.folder + ti.fileName).getBytes("utf-8");

                          // The byte length is stored in two bytes, most significant first, so an
                          // 8-byte path gives 0x00 0x08 followed by the path bytes; values up to
                          // 65535 fit.
                          char sz = (char) uc.length;
                          block = new byte[2 + sz];

                          block[0] = (byte) ((sz >> 8) & 0xFF);
                          block[1] = (byte) (sz & 0xFF);

                          System.arraycopy(uc,0,block,2,sz);
                        }

                        byte[] dst = new byte[output.length + block.length];

                        System.arraycopy(output, 0, dst, 0, output.length);
                        System.arraycopy(block, 0, dst, output.length, block.length);

                        output = dst;
                  }

                  fc = (FileConnection) Connector.open("file:///" + path, Connector.READ_WRITE);

                  // A new file is created; an existing one is emptied when override is true,
                  // otherwise writing starts at its current size to append.
                  if (!fc.exists())
                    fc.create();
                  else
                    if (override)
                      fc.truncate(0);

                  if (!override)
                    offset = fc.fileSize();

                  outputStream = fc.openOutputStream(offset);

                  // The header is written only at offset 0, so appending to an existing m3u does
                  // not repeat it.
                  if ((offset==0)&&isM3u)
                    outputStream.write("#EXTM3U\r\n".getBytes());

                  outputStream.write(output);

                  outputStream.flush();

                  // Records the saved playlist path as the last used one in the configuration
                  // file.
                  saveLastPath(path);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                 finally {
                        try {
                                if (outputStream != null) {
                                        outputStream.close();
                                }
                                if (fc != null) {
                                        fc.close();
                                }
                        } catch (IOException e2) {
                                e2.printStackTrace();
                        }
                }
        }

	/**
	 * Turns one chosen entry into a track list according to mode and hands it to finishSelection;
	 * an entry the mode cannot use returns without leaving the browser.
	 */
	private void openItem(final String openPath) {

                Vector ti = new Vector();

		switch (mode) {
			case 0:
			case 1:
				// The parent entry here means the current folder, which is collected recursively
				// with all its subfolders.
				if (openPath.equals(parentDirName)) {
                                        collectFiles(currentPath,ti);
				} else if (openPath.endsWith("/")) {
					collectFiles(currentPath + openPath,ti);
				} else if (isMp3(openPath)) {
					ti.addElement(new TrackInfo(openPath, currentPath, (byte)1));
				} else if (isWav(openPath)) {
                                          ti.addElement(new TrackInfo(openPath, currentPath, (byte)2));
                                } else if (isAac(openPath)) {
                                          ti.addElement(new TrackInfo(openPath, currentPath, (byte)3));
                                } else if (isPlaylist(openPath))
                                {
                                        ti = readBinaryPlaylist(currentPath+openPath);
                                } else if (isM3u(openPath))
                                {
                                        ti = readM3uPlaylist(currentPath+openPath);
                                } else
				{
                                  return;
                                }
			    break;

                        // Mode 2 accepts only playlist files and records the path as the current
                        // playlist only when it yielded at least one track.
                        case 2:
                            if (isPlaylist(openPath))
                            {
                                    ti = readBinaryPlaylist(currentPath+openPath);
                                    if (ti.size()>0)
                                    {
                                      PlayerScreen.playlistPath = currentPath+openPath;
                                      saveLastPath(currentPath+openPath);
                                    }
                            } else if (isM3u(openPath))
                            {
                                    ti = readM3uPlaylist(currentPath+openPath);
                                    if (ti.size()>0)
                                    {
                                      PlayerScreen.playlistPath = currentPath+openPath;
                                      saveLastPath(currentPath+openPath);
                                    }
                            } else
                            {
                              return;
                            }
                          break;

			// Mode 3 builds no tracks, so finishSelection gets an empty list and simply returns to
			// the player screen.
			default:
			    break;
		}
		finishSelection(ti);
	}

        /**
         * An empty list returns to the player without touching the history or the marks, so the
         * browser reopens in the same state.
         */
        private void finishSelection(Vector playItems) {

                if (playItems.size()==0) {
                  Display.getDisplay(player).setCurrent(player.canvas);
		  return;
                }

                selectedIndices.removeAllElements();

                PlayerScreen.browserPath = currentPath;
                // Remembers the chosen row so the next browser instance reselects it.
                history.push(new Integer(selectedIndex));

		Display.getDisplay(player).setCurrent(player.canvas);

                // Mode 0 plays loose files or folders, so any remembered playlist path is cleared;
                // mode 2 keeps the path set in openItem.
                if (mode==0)
                  PlayerScreen.playlistPath = null;

                // Modes 0 and 2 replace the playlist starting at position 0; mode 1 passes the
                // tracks to loadTracksAsync instead.
                if (mode==0||mode==2)
                {
                  player.canvas.loadPlaylist(playItems, 0, 0);
                } else
                if (mode==1)
                {
                  player.canvas.loadTracksAsync(playItems);
                }
	}


        /**
         * Reads the binary format written by savePlaylist: repeated two-byte big-endian lengths,
         * each followed by that many bytes of a UTF-8 path.
         */
        public static Vector readBinaryPlaylist(String filename) {
                Vector result = new Vector();

                FileConnection fc = null;
		InputStream inputStream = null;

		try {
                        fc = (FileConnection) Connector.open("file:///" + filename, Connector.READ);

                        if (!fc.exists())
                          return result;

                        long fileLen = fc.fileSize();

                        // Files shorter than 10 bytes are treated as empty playlists.
                        if (fileLen < 10)
                          return result;

			inputStream = fc.openInputStream();

			byte[] allData = new byte[(int) (fileLen)];

			new DataInputStream(inputStream).readFully(allData);

			// Closed here right after reading; the finally block closes them again before
			// returning.
			if (inputStream != null) {
				inputStream.close();
			}
			if (fc != null) {
				fc.close();
			}

			int offset = 0;

			while (offset < fileLen) {
				int trackLen = ((allData[offset] & 0xFF) << 8) | (allData[offset+1] & 0xFF);
				offset += 2;

				// A length running past the end stops parsing and keeps the tracks read so far.
				if (offset + trackLen > fileLen) {
					break;
				}

                                String streamPath = new String(allData, offset, trackLen, "utf-8");
                                offset += trackLen;
                                boolean isMp3 = isMp3(streamPath);
                                boolean isWav = isWav(streamPath);
                                boolean isAac = isAac(streamPath);

                                // Entries that are not mp3, wav or aac are skipped; offset has
                                // already moved past them.
                                if (!isMp3 && !isWav && !isAac) {
                                        continue;
                                }

                                // Splits at the last '/', so "E:/Music/a.mp3" gives folder
                                // "E:/Music/" and file "a.mp3", the form TrackInfo gets elsewhere
                                // in this class.
                                String trackPath = streamPath.substring(0,streamPath.lastIndexOf('/')+1);
                                String trackFile = streamPath.substring(streamPath.lastIndexOf('/')+1);

                                byte trackType = 0;

                                if (isMp3)
                                  trackType = 1;
                                else if (isWav)
                                  trackType = 2;
                                else
                                if (isAac)
                                  trackType = 3;

                                result.addElement(new TrackInfo(trackFile, trackPath, trackType));

                                if (offset>fileLen)
                                  break;
			}
                }
                 catch (Exception ex) {
			// Any error discards everything parsed, so callers get either a full list or an empty
			// one.
			result.removeAllElements();
		    	ex.printStackTrace();
                } finally {
                  try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (fc != null) {
				fc.close();
			}
		    } catch (IOException e2) {
			e2.printStackTrace();
		    }
                }
                return result;
        }

        /**
         * Reads an m3u file that must start with the exact text "#EXTM3U"; every CR or LF ends a
         * line, and lines naming mp3, wav or aac files become tracks.
         */
        public static Vector readM3uPlaylist(String filename) {
                Vector result = new Vector();

                FileConnection fc = null;
                InputStream inputStream = null;

                String extM3u = "#EXTM3U";

                try {
                        fc = (FileConnection) Connector.open("file:///" + filename, Connector.READ);

                        if (!fc.exists())
                        {
                          fc.close();
                          return result;
                        }

                        long fileLen = fc.fileSize();

                        // Files shorter than the header plus 10 bytes, 17 bytes in all, are
                        // treated as empty.
                        if (fileLen < (extM3u.length()+10))
                        {
                          fc.close();
                          return result;
                        }

                        inputStream = fc.openInputStream();

                        byte[] allData = new byte[(int) (fileLen)];

                        new DataInputStream(inputStream).readFully(allData);

                        if (inputStream != null) {
                                inputStream.close();
                        }
                        if (fc != null) {
                                fc.close();
                        }

                        // The header is decoded with the platform default charset and compared
                        // case-sensitively.
                        String fileType = new String(allData, 0, extM3u.length());
                        if (!fileType.equals(extM3u))
                          return result;

                        // Scanning starts right after the header; for "#EXTM3U\r\nE:\a.mp3\r\n"
                        // the CR at 7 and the LF at 8 give empty segments that are skipped, and
                        // the text from 9 up to the next CR is the only path.
                        int i = extM3u.length();
                        while (i<allData.length)
                        {
                          int idxfr = i;
                          int idxto = allData.length;

                          // If no CR or LF follows, the line runs to the end of the data, so a
                          // last line without a line break is still read.
                          for (int j=i;j<allData.length;j++)
                          {
                            if (allData[j]==13||allData[j]==10)
                            {
                              idxto = j;
                              break;
                            }
                          }

                          if (idxto>idxfr)
                          {
                            String streamPath = new String(allData, idxfr, idxto-idxfr, "utf-8");

                            boolean isMp3 = isMp3(streamPath);
                            boolean isWav = isWav(streamPath);
                            boolean isAac = isAac(streamPath);

                            if (isMp3 || isWav || isAac) {
                                // Backslashes become '/', so "E:\a.mp3" splits into folder "E:/"
                                // and file "a.mp3"; trimming the file part also removes a leading
                                // character 31 written by savePlaylist.
                                streamPath = streamPath.trim().replace('\\','/');

                                String trackPath = streamPath.substring(0, streamPath.lastIndexOf('/') + 1).trim();
                                String trackFile = streamPath.substring(streamPath.lastIndexOf('/') + 1).trim();

                                byte trackType = 0;

                                if (isMp3) {
                                  trackType = 1;
                                } else if (isWav) {
                                  trackType = 2;
                                } else if (isAac) {
                                  trackType = 3;
                                }
                                result.addElement(new TrackInfo(trackFile, trackPath, trackType));
                            }
                          }

                          // Moves past the line break; a CR LF pair simply yields one extra empty
                          // segment.
                          i = idxto + 1;
                        }
                }
                 catch (Exception ex) {
                    // As in readBinaryPlaylist, any error returns an empty list rather than a
                    // partial one.
                    result.removeAllElements();
                    ex.printStackTrace();
                } finally {
                  try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (fc != null) {
				fc.close();
			}
		    } catch (IOException e2) {
			e2.printStackTrace();
		    }
                }
                return result;
        }

        /**
         * Overwrites MpS.cfg in the player's data folder with the given path in UTF-8;
         * synchronized so two static callers cannot interleave their writes to that file.
         */
        private static synchronized void saveLastPath(String path) {

                FileConnection fc = null;
                OutputStream outputStream = null;

                try {

                  fc = (FileConnection) Connector.open("file:///"+MmpsPlayer.dataFolder + "MpS.cfg", Connector.READ_WRITE);

                  // The file is created if missing, otherwise emptied, so it always holds just the
                  // latest path.
                  if (!fc.exists())
                    fc.create();
                  else
                    fc.truncate(0);

                  outputStream = fc.openOutputStream();
                  outputStream.write(path.getBytes("utf-8"));
                  outputStream.flush();

                } catch (Exception e) {
                  e.printStackTrace();
                }
                 finally {
                        try {
                                if (outputStream != null) {
                                        outputStream.close();
                                }
                                if (fc != null) {
                                        fc.close();
                                }
                        } catch (IOException e2) {
                                e2.printStackTrace();
                        }
                }
        }

}
