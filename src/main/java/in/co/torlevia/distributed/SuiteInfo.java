package in.co.torlevia.distributed;

import java.util.Map;

public class SuiteInfo extends SuiteInfoBase {

    public SuiteInfo() {
    }

    /**
     * From parsed command-line input: each entry is kept under its name; "suite", "startURL" and
     * "nodes" go through their setters.
     */
    public SuiteInfo(Map<String, String> input) {
        map.putAll(input);
        if (input.containsKey("suite")) setSuitePath(input.get("suite"));
        if (input.containsKey("startURL")) setBaseURL(input.get("startURL"));
        if (input.containsKey("nodes")) {
            map.remove("nodes");
            addNodes(input.get("nodes"));
        }
    }

    /**
     * The id the master gave the suite's report.
     */
    public String suiteReportId() {
        return map.get("suiteReportId");
    }

    public NoiseInfo noiseInfo() {
        return new NoiseInfo(this);
    }

    /**
     * Nodes are kept as "host:port" joined by "|".
     */
    public void addNode(String host, String port) {
        String node = host + ":" + port;
        setNodes(nodes() == null || nodes().isEmpty() ? node : nodes() + "|" + node);
    }

    /**
     * A "host:port" list separated by "|" or ",".
     */
    public void addNodes(String nodes) {
        for (String node : nodes.split("[|,]")) {
            if (node.trim().isEmpty()) continue;
            String[] hostPort = node.trim().split(":");
            addNode(hostPort[0], hostPort.length > 1 ? hostPort[1] : "9999");
        }
    }
}
