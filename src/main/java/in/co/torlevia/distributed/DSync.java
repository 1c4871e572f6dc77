package in.co.torlevia.distributed;

import net.sf.torlevia.util.Utils;

public class DSync {

    /**
     * The folder the config files go to beside synced scripts: "temp/scripts/staging/1234" gives
     * "temp/staging/config/1234".
     */
    public static String getConfigDestFolder(String destFolder) {
        String path = Utils.makePathOSIndependent(destFolder).replaceFirst("/$", "");
        return path.replaceFirst("(^|/)scripts/staging/([^/]+)$", "$1staging/config/$2");
    }
}
