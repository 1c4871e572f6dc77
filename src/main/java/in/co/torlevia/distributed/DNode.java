package in.co.torlevia.distributed;

/**
 * The nested &lt;node host=".." port=".."/&gt; element of the Ant tasks; the port defaults to 9999.
 */
public class DNode {
    private String host;
    private int port = 9999;

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
