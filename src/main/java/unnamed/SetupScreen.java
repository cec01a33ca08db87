/*
 * Builds a settings form from PlayerScreen's current static values and keeps a snapshot of each
 * starting value. On Apply, only controls whose value differs from that snapshot are written back,
 * and settings are saved to disk when anything changed. The skin list holds "standard" (the
 * built-in image) at index 0, followed by image files found in the system pictures folder. Both
 * Apply and Back return the display to the owner's canvas; only Apply changes anything.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import mps.MmpsPlayer;

public final class SetupScreen implements CommandListener
{
    public SetupScreen(MmpsPlayer owner)
    {
        this.owner = owner;
        
        applyCommand = new Command("Apply", Command.OK, 0);
        // The back command has an empty label; selecting it just returns to the canvas without
        // applying.
        backCommand = new Command("", Command.BACK, 0);

        form = new Form("           Setup");
        
        form.addCommand(applyCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        
        FileConnection fc = null;
        
        try
        {
            // If the pictures folder is missing or cannot be opened, skinChoice stays null and
            // commandAction skips skin handling.
            fc = (FileConnection)Connector.open("file:///" + picturesFolder);

            if (fc.exists())
            {
                int choice = 0;
                
                Vector skins = new Vector();
                skins.addElement("standard");
                
                for (Enumeration e = fc.list(); e.hasMoreElements(); )
                {
                    String filename = (String)e.nextElement();
                    
                    // Extensions match only in all-lower or all-upper case, so a name ending
                    // ".Png" is not listed.
                    if (filename.endsWith(".png") ||
                        filename.endsWith(".PNG") ||
                        filename.endsWith(".jpg") ||
                        filename.endsWith(".JPG") ||
                        filename.endsWith(".gif") ||
                        filename.endsWith(".GIF") ||
                        filename.endsWith(".bmp") ||
                        filename.endsWith(".BMP"))
                    {
                        if(PlayerScreen.skinFile != null && filename.equals(PlayerScreen.skinFile))
                        {
                            currentSkin = PlayerScreen.skinFile;

                            // Taken before addElement, so it is the index the matching name is
                            // about to get: "standard" is 0 and the first image is 1.
                            choice = skins.size();
                        }
                        
                        skins.addElement(filename);
                    }
                }
                
                // With no saved skin, or no listed file matching it, the snapshot is "standard",
                // which is what Apply compares against.
                if (choice == 0)
                {
                    currentSkin = "standard";
                }
                
                String[] choices = new String[skins.size()];    
                skins.copyInto(choices);
                
                skinChoice = new ChoiceGroup("Skin[" + picturesFolder + "/]", ChoiceGroup.POPUP, choices, null);
                skinChoice.setSelectedIndex(choice, true);
                skinChoice.setDefaultCommand(null);
                form.append(skinChoice);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (fc != null)
                {
                    fc.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        // Each component is padded to three digits: {255, 8, 64} gives "255008064", nine digits,
        // the field's maximum length.
        currentColor = formatColor(PlayerScreen.textColor[0]) +
                       formatColor(PlayerScreen.textColor[1]) +
                       formatColor(PlayerScreen.textColor[2]);

        colorTagsField = new TextField("Color Tags[RGB]", currentColor, 9, TextField.NUMERIC);
        colorTagsField.setDefaultCommand(null);
        form.append(colorTagsField);

        // Index equals the stored playFrom value (0 last, 1 first, 2 nothing), so playFrom must be
        // 0 to 2 to be used as the selected index.
        String[] ary = {"last", "first", "nothing"};
        playFromChoice = new ChoiceGroup("Play from", ChoiceGroup.POPUP, ary, null);
        playFrom = PlayerScreen.playFrom;
        playFromChoice.setSelectedIndex(playFrom, true);
        playFromChoice.setDefaultCommand(null);
        form.append(playFromChoice);

        String[] offsets = new String[25];
        String sign;
        
        // Fills 25 labels for offsets -12 to +12 at index i+12: -5 gives "-05:00", 0 gives
        // "+00:00", 12 gives "+12:00".
        for(int i = -12; (i+12) < offsets.length; i++)
        {
            sign = "+";
            if(i < 0)
            {
                sign = "-";
            }

            if(Math.abs(i) < 10)
            {
                sign = sign + "0";
            }
            
            offsets[i+12] = sign + Math.abs(i) + ":00";
        }
        
        timeOffsetChoice = new ChoiceGroup("Time offset", ChoiceGroup.POPUP, offsets, null);
        // The stored offset (-12 to 12) maps to a list index by adding 12: +3 becomes index 15.
        timeOffset = (byte)(PlayerScreen.timeZoneOffset + 12);
        timeOffsetChoice.setSelectedIndex(timeOffset, true);
        timeOffsetChoice.setDefaultCommand(null);
        form.append(timeOffsetChoice);
        
        // The same "No"/"Yes" array serves three choices; index 1 always means true.
        ary = new String[]{"No", "Yes"};
        saveExitChoice = new ChoiceGroup("Save exit time", ChoiceGroup.POPUP, ary, null);
        
        saveExit = PlayerScreen.saveExitTime ? 1 : 0;
        
        saveExitChoice.setSelectedIndex(saveExit, true);
        saveExitChoice.setDefaultCommand(null);
        form.append(saveExitChoice);        
        
        scrollingChoice = new ChoiceGroup("Scrolling tags", ChoiceGroup.POPUP, ary, null);
        
        scrolling = PlayerScreen.scrollingTitles ? 1 : 0;
        
        scrollingChoice.setSelectedIndex(scrolling, true);
        scrollingChoice.setDefaultCommand(null);
        form.append(scrollingChoice);        

        returnChoice = new ChoiceGroup("Return to Main Window", ChoiceGroup.POPUP, ary, null);
        
        returnToMain = PlayerScreen.autoReturn ? 1 : 0;
        
        returnChoice.setSelectedIndex(returnToMain, true);
        returnChoice.setDefaultCommand(null);
        form.append(returnChoice);        
    }

    
    /**
     * Any command other than Apply just returns to the canvas. The modified flag makes the disk
     * save happen only after at least one setting changed, and the save runs after the display
     * switch.
     */
    public final void commandAction(Command com, Displayable disp)
    {
        boolean modified = false;
        
        if(com == applyCommand)
        {
            if(skinChoice != null)
            {
                int skinFileChoice = skinChoice.getSelectedIndex();
                String skinFileName = skinChoice.getString(skinFileChoice);

                // Compared with the construction-time snapshot, so re-selecting the current skin
                // loads nothing.
                if(!currentSkin.equals(skinFileName))
                {
                    modified = true;

                    // skinFile is set only after the image loads; a failure clears it, which sends
                    // control to the built-in skin fallback below.
                    if(skinFileChoice > 0)
                    {
                        try
                        {                    
                            InputStream in = Connector.openInputStream("file:///" + picturesFolder + "/" + skinFileName);
                            PlayerScreen.skinImage = Image.createImage(in);
                            in.close();
                            PlayerScreen.skinFile = skinFileName;
                        }
                        catch(IOException e)
                        {
                            PlayerScreen.skinFile = null;
                            e.printStackTrace();
                        }
                    }

                    // Covers both choosing "standard" and a failed file load: the built-in
                    // /mps/skin.png is loaded and no skin name is saved.
                    if(skinFileChoice == 0 || PlayerScreen.skinFile == null)
                    {
                        PlayerScreen.skinFile = null;
                        try
                        {
                            PlayerScreen.skinImage = Image.createImage("/mps/skin.png");
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            String cn = colorTagsField.getString();
            
            // Only a full nine-digit entry is applied; shorter input is ignored. Each three-digit
            // group is clamped to 0-255, so "300128000" becomes {255, 128, 0}. A group that does
            // not parse is caught and leaves the color unchanged.
            if(!currentColor.equals(cn) && cn.length() == 9)
            {
                try
                {
                    int r = clampColor(Integer.parseInt(cn.substring(0, 3)));
                    int g = clampColor(Integer.parseInt(cn.substring(3, 6)));
                    int b = clampColor(Integer.parseInt(cn.substring(6)));

                    PlayerScreen.textColor = new int[]{r, g, b};
                    
                    modified = true;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            int newPlay = playFromChoice.getSelectedIndex();
            
            if(playFrom != newPlay)
            {
                PlayerScreen.playFrom = (byte)newPlay;
                modified = true;
            }
            
            int selected = timeOffsetChoice.getSelectedIndex();
            if(timeOffset != selected)
            {
                // Index back to offset: index 17 gives +5.
                PlayerScreen.timeZoneOffset = (byte)(selected - 12);
                modified = true;
            }

            selected = saveExitChoice.getSelectedIndex();
            if(saveExit != selected)
            {
                PlayerScreen.saveExitTime = (selected == 1);
                modified = true;
            }
            
            selected = scrollingChoice.getSelectedIndex();
            if(scrolling != selected)
            {
                PlayerScreen.scrollingTitles = (selected == 1);

                // The canvas animation is refreshed at once, so a change to scrolling takes effect
                // without waiting for a restart.
                owner.canvas.updateAnimation();
                
                modified = true;
            }

            selected = returnChoice.getSelectedIndex();
            if(returnToMain != selected)
            {
                PlayerScreen.autoReturn = (selected == 1);
                modified = true;
            }
        }

        Display.getDisplay(owner).setCurrent(owner.canvas);

        if(modified)
        {
            MmpsPlayer.saveSettings();
        }
    }
    
    
    public final void show()
    {
        Display.getDisplay(owner).setCurrent(form);
    }
    

    /**
     * For 0-255 returns three digits: 7 gives "007", 42 gives "042", 200 gives "200".
     */
    private static String formatColor(int color)
    {
        if(color < 10)
        {
            return "00" + color;
        }
        if(color < 100)
        {
            return "0" + color;
        }
        return color + "";
    }

    
    /**
     * Keeps a parsed component inside 0-255: 300 becomes 255, -4 becomes 0.
     */
    private static int clampColor(int color)
    {
        if(color > 255)
        {
            return 255;
        }
        if(color < 0)
        {
            return 0;
        }
        return color;
    }    
    
    
    private Form form = null;
    
    private Command applyCommand = null;
    private Command backCommand = null;
    
    private MmpsPlayer owner;
    
    private ChoiceGroup skinChoice = null;
    private ChoiceGroup playFromChoice = null;
    private ChoiceGroup timeOffsetChoice = null;
    private ChoiceGroup saveExitChoice = null;
    private ChoiceGroup scrollingChoice = null;
    private ChoiceGroup returnChoice = null;
    private TextField colorTagsField = null;
    
    /**
     * The snapshot fields below hold the values seen at construction; commandAction compares each
     * control against them to decide what changed.
     */
    private String currentSkin; 
    private int playFrom;
    private byte timeOffset;
    private int saveExit;
    private int scrolling;
    private int returnToMain;
    private String currentColor;
    
    /**
     * No trailing slash, so "/" is added before a file name when a skin is opened.
     */
    public static String picturesFolder = System.getProperty("com.siemens.mp.systemfolder.pictures");
}
