package in.co.torlevia.distributed;

/**
 * The nested &lt;node host=".." port=".."/&gt; element of the Ant tasks.
 */
public class DNode {
    private String host;
    private int port;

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
