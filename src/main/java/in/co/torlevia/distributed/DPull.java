package in.co.torlevia.distributed;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;

import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DPull {
    /**
     * Downloads originFolder as a zip into a timestamped file in java.io.tmpdir, unzips it into
     * destFolder, then deletes the zip. Errors are printed, not thrown; the result tells whether
     * the files were pulled.
     */
    public boolean pullFile(String sourceHost, String sourcePort, String originFolder, String destFolder, String ignorePattern) {
        try {
            String url = "http://" + sourceHost + ":" + sourcePort + "/_s_/dyn/pro/Synchronizer_pullFile?originFolder="+Utils.encode(originFolder)+"&ignorePattern="+Utils.encode(ignorePattern);
            byte[] bytes = Utils.readURL(url);
            new File(destFolder).mkdirs();
            String zipFilePath = Utils.concatPaths(System.getProperty("java.io.tmpdir"), Utils.getFormattedDateForFile(new Date())+"_pullFile.zip");
            File file = new File(zipFilePath);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                out.flush();
            }
            new ZipUtils().unzip(zipFilePath, destFolder);
            Utils.deleteFile(zipFilePath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    
    }

    /**
     * Arguments are "-name value" pairs, for example "-sourceHost h -sourcePort 9999".
     */
    public static void main(String[] args) {
        HashMap<String, String> map = Utils.parseCLInput(args);
        new DPull().pullFile(map.get("sourceHost"), map.get("sourcePort"), map.get("originFolder"), map.get("destFolder"), map.get("ignorePattern"));
    }

    public static void pullAutohealFiles(String sourceHost, String sourcePort, String originFolder, String destFolder, String ignorePattern) {
        if (!new DPull().pullFile(sourceHost, sourcePort, originFolder, destFolder, ignorePattern)) return;
        System.out.println("Pulled autoheal files");
        // The source folder is deleted only once its files have been pulled.
        new DDelete().delete(sourceHost, sourcePort, originFolder+"/");
    }
}
