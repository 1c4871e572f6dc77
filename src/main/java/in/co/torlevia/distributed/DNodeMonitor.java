/*
 * Tracks whether a remote node is reachable, with one shared, reference-counted monitor per
 * host:port. The first startMonitoring launches a thread that polls the node's health URL every 3
 * seconds. On a failed check it marks the node inactive and unsynced, records when, and retries
 * every 60 seconds until the node answers and is marked active again. When the last stopMonitoring
 * clears monitorThread, the thread exits on its next check.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DNodeMonitor {
    private final static Logger logger = Logger.getLogger("in.co.torlevia.distributed.DNodeMonitor");
    private static Map<String, DNodeMonitor> nodeMonitors = new HashMap<String, DNodeMonitor>();
    private String host;
    private int port;
    private int referenceCount;
    private boolean synced;
    private boolean active;
    /**
     * Volatile so the running thread sees the reference change made by a stop or a later start.
     */
    private volatile Thread monitorThread;
    private long inactiveTime;

    /**
     * The key is "host:port", so one host on two ports gets two monitors.
     */
    public synchronized static DNodeMonitor getNodeMonitor(String host, int port) {
        String node = host + ":" + port;
        if(nodeMonitors.get(node) == null) {
            DNodeMonitor nodeMonitor = new DNodeMonitor(host, port);
            nodeMonitors.put(node, nodeMonitor);
        }
        return nodeMonitors.get(node);
    }

    private DNodeMonitor(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized void startMonitoring() {
        // Example: start, start, stop leaves the count at 1 and the thread running; only the next
        // stop reaches 0.
        if(incrementRefCount() == 1) {
            monitorNode();
        }
    }

    public synchronized void stopMonitoring() {
        // The last stop clears the monitor thread. The thread exits the next time it finds it is
        // no longer the monitor thread, so a later start's new thread is the only one left.
        if(decrementRefCount() == 0) {
            monitorThread = null;
        }
    }

    private synchronized int incrementRefCount() {
        if(referenceCount < 0) referenceCount = 0;
        referenceCount++;
        return referenceCount;
    }

    private synchronized int decrementRefCount() {
        referenceCount--;
        // Clamping at zero means that after extra stops, one start still reaches 1 and launches
        // the thread.
        if(referenceCount < 0) referenceCount = 0;
        return referenceCount;
    }

    private void monitorNode() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (monitorThread == Thread.currentThread()) {
                    if(!checkHealth()) {
                        setActive(false);
                        // The time of the first failed check is kept; it is not refreshed while
                        // the outage lasts.
                        setInactiveTime(System.currentTimeMillis());
                        setSynced(false);
                        while (!checkHealth()) {
                            if (monitorThread != Thread.currentThread()) return;
                            try {Thread.sleep(60*1000);} catch (Exception e) {}
                        }
                    }
                    setActive(true);
                    try {Thread.sleep(3*1000);} catch (Exception e) {}
                }
            }
        });
        monitorThread.start();
    }

    private boolean checkHealth() {
        boolean success = false;
        String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.NodeHealthChecker_checkHealth";
        try {
            byte[] bytes = Utils.readURLThrowException(url);
            String result = Utils.getString(bytes);
            // Only a body of exactly "true" counts as healthy. Any other reply or an exception is
            // a failure, and exceptions are logged.
            success = "true".equals(result);
        } catch (Exception e) {
            logger.info("Failed health check for node " + host);
        }
        return success;
    }

    public synchronized boolean getActive() {
        return active;
    }
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized boolean getSynced() {
    	return synced;
    }
    
    public synchronized void setSynced(boolean synced) {
    	this.synced = synced;
    }
    
    public synchronized long getInactiveTime() {
        return inactiveTime;
    }

    public synchronized void setInactiveTime(long inactiveTime) {
        this.inactiveTime = inactiveTime;
    }
}
