package in.co.torlevia.distributed;

import net.sf.torlevia.util.Utils;

public class DDelete {
    /**
     * Asks the server at host:port to delete the folder; failures are logged by readURL.
     */
    public void delete(String host, String port, String path) {
        Utils.readURL("http://" + host + ":" + port + "/_s_/dyn/pro/Synchronizer_delete?path=" + Utils.encode(path));
    }
}
