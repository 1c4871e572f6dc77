/*
 * Keeps per-script element data in properties files under a sibling "<scriptDir>_autoheal" folder,
 * one ".txt" file per script path relative to the script folder. The path helpers find that file,
 * using the library file named in the runner's debug info when there is one. getElInfoValue reads
 * entries back as a JSON-style string, and saveElInfo merges new ones in. Several keys or values
 * travel as one string joined by the delimiter.
 */
package in.co.torlevia.distributed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.DebugInfo;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.util.Utils;

public class Autoheal {
    /**
     * String.split treats this as a regex; it holds only letters and underscores, so it matches
     * literally.
     */
    private static String seperator = "__SAHIDELIMITER__";
    
    public static String getSeperator() {
		return seperator;
	}

	/**
	 * Backslashes become slashes before the folder name is taken, so "C:\x\scripts" gives
	 * "C:/x/scripts/../scripts_autoheal/" before normalisation. A null folder gives null.
	 */
	public static String getAutohealDirPath(String scriptDirPath) {
        String autohealDirPath = null;
        
        if(scriptDirPath != null) {
        	scriptDirPath = scriptDirPath.replace("\\", "/");
        	
        	String scriptDirName = new File(scriptDirPath).getName();
        	autohealDirPath = Utils.makePathOSIndependent(scriptDirPath + "/../" + scriptDirName + "_autoheal/");
        }
        return autohealDirPath;
    }
    
    /**
     * Example: script "lib/a.sah" under "/s" maps to "/s/../s_autoheal/lib/a.sah.txt" before
     * normalisation.
     */
    public static String getAutohealFilePath(String scriptDirPath, String scriptPathRel2ScriptDir) {
        String autoHealDirPath = getAutohealDirPath(scriptDirPath);//get ../<scriptDir>_autoheal
        // add <path to script relative to scriptDir>.txt
        String autoHealFileRelPath = scriptPathRel2ScriptDir + ".txt";        
        String autoHealFileAbsolutePath = Utils.makePathOSIndependent(autoHealDirPath + autoHealFileRelPath);	        
        return Utils.makePathOSIndependent(autoHealFileAbsolutePath);
    }
    
    //Method to get autohealfile
    public static String getAutohealFilePath(ScriptInfo scriptInfo, ScriptRunner scriptRunner) throws Exception{
    	 String debugInfo = scriptRunner.getDebugInfo();
         String libraryFile = scriptInfo.getScriptPath();
         // A blank or "undefined" debug string keeps the calling script as the file whose data is
         // used.
         if (!Utils.isBlankOrNull(debugInfo) && !"undefined".equals(debugInfo)) {// if debugInfo is not understood then fallback to the calling script
             libraryFile = DebugInfo.parse(debugInfo).getFilePath();
         }
         String scriptDir = Configuration.getAbsoluteUserPath(scriptInfo.getScriptDirPath());
         return Autoheal.getAutohealFilePath(scriptDir, Utils.getRelativePath(Configuration.getAbsoluteUserPath(libraryFile), scriptDir));
    }
   
    //returns the value for the list of keys in format {"key":"value","key":"value",...}
    public static String getElInfoValue(String elNotFoundAccessors_ah, String filepath) {
        Properties pro = new Properties();
        String elInfoJSON = null;
        File file = new File(filepath);
        try {
            if (file.exists()) {
                FileInputStream in1 = new FileInputStream(filepath);
                pro.load(in1);
                String[] elKeys = getElKeys(elNotFoundAccessors_ah);
                // Input made only of delimiters splits into an empty array and leaves the result
                // null. A missing file or an IOException also returns null.
                if (elKeys.length > 0) {
                    elInfoJSON = "{";
                    for (int i = 0; i < elKeys.length; i++) {
                        // Example: keys "a" and "b" give {"a":"...","b":"..."}, with commas only
                        // between entries.
                        elInfoJSON += "\"" + Utils.makeString(elKeys[i]) + "\":\"" + Utils.makeString(pro.getProperty(elKeys[i])) + "\"";
                        if (i != (elKeys.length - 1)) {
                            elInfoJSON += ",";
                        }
                    }
                    elInfoJSON += "}";
                }
            in1.close();
            }
        } catch (IOException e) {}
        return elInfoJSON;
    }
    
 //get the keys from elNotFoundAccessors_ah string return it as String[]
    public static String[] getElKeys(String elNotFoundAccessors_ah) {
        String[] elKeys = elNotFoundAccessors_ah.split(seperator);
        return elKeys;
    }

   //save the file with el accessor keys and their info value
    public static void saveElInfo(String filepath, String elKeys, String elInfoValues) {
        try {
            if(!Utils.isBlankOrNull(elKeys) && !Utils.isBlankOrNull(elInfoValues)) {
                if (!new File(filepath).exists()) {
                    Utils.createNewFile(filepath);
                }
                FileInputStream in1 = new FileInputStream(filepath);
                Properties props = new Properties();
                props.load(in1);
                in1.close();
                // Existing entries are loaded before this stream opens, because opening it
                // truncates the file.
                FileOutputStream out = new FileOutputStream(filepath);
                String[] elKeysAr = elKeys.split(seperator);
                String[] elInfoValuesAr = elInfoValues.split(seperator);
                // Keys and values pair by position, and extras in the longer list are dropped. A
                // pair with a blank side leaves any stored entry unchanged.
                for(int i=0; i<elKeysAr.length && i<elInfoValuesAr.length; i++) {
                    if(!Utils.isBlankOrNull(elKeysAr[i]) && !Utils.isBlankOrNull(elInfoValuesAr[i])) {
                        props.setProperty(elKeysAr[i], elInfoValuesAr[i]);
                    }
                }
                props.store(out, null);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
