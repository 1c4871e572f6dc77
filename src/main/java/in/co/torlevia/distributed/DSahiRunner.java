/*
 * Starts a suite on the master server over HTTP and polls until its status leaves RUNNING. The
 * report id the master returns is kept in the shared SuiteInfo. Two static helpers fill a
 * SuiteInfo or a parameter map from compact command-line strings before a run.
 */
package in.co.torlevia.distributed;

import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Asks the master server to run the suite, then waits for its final status.
 */
public class DSahiRunner {
    private static final Logger logger = Logger.getLogger(DSahiRunner.class.getName());
    protected final SuiteInfo suiteInfo;

    public DSahiRunner(SuiteInfo suiteInfo) {
        this.suiteInfo = suiteInfo;
    }

    /**
     * "SUCCESS", or another status; "FAILURE" when the master cannot be reached.
     */
    public String execute() {
        // Both requests share this prefix, and the action name is appended to it, giving
        // .../DRun_start and .../DRun_status.
        String master = "http://" + suiteInfo.host() + ":" + suiteInfo.port() + "/_s_/dyn/pro/DRun_";
        byte[] id = Utils.readURL(master + "start?" + suiteInfo.getQueryString());
        if (id == null) return "FAILURE";
        // Stored before polling, because each status request reads the id back from suiteInfo.
        suiteInfo.put("suiteReportId", Utils.getString(id));
        while (true) {
            // Polling repeats once a second with no upper limit; a null read ends the wait as
            // FAILURE.
            byte[] answer = Utils.readURL(master + "status?suiteReportId=" + Utils.encode(suiteInfo.suiteReportId()));
            if (answer == null) return "FAILURE";
            String status = Utils.getString(answer);
            if (!"RUNNING".equals(status)) {
                logger.info("Suite " + suiteInfo.suiteReportId() + " ended: " + status);
                return status;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers and reports ABORTED instead of waiting
                // on.
                Thread.currentThread().interrupt();
                return "ABORTED";
            }
        }
    }

    /**
     * "browser__android:device__ios:device;startWith", each part after the browser optional.
     */
    public static void setupBrowserDeviceParams(String browserDeviceParams, SuiteInfo suiteInfo) {
        // Limit 2 keeps any later ';' inside startWith: "chrome__android:p1;a;b" gives params
        // "chrome__android:p1" and startWith "a;b".
        String[] paramsAndStart = browserDeviceParams.split(";", 2);
        if (paramsAndStart.length > 1) suiteInfo.setStartWith(paramsAndStart[1]);
        String[] parts = paramsAndStart[0].split("__");
        suiteInfo.setBrowserType(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("android:")) suiteInfo.setAndroidDevice(parts[i].substring("android:".length()));
            else if (parts[i].startsWith("ios:")) suiteInfo.setIOSDevice(parts[i].substring("ios:".length()));
        }
    }

    /**
     * A "testcases:" prefix in tags moves the rest into testcases and leaves tags empty.
     */
    public static void addTestCasesFromTagsParam(Map<String, String> params) {
        String tags = params.get("tags");
        // Example: tags "testcases:a,b" becomes testcases "a,b" and tags ""; any other tags value
        // is left as it is.
        if (tags != null && tags.startsWith("testcases:")) {
            params.put("testcases", tags.substring("testcases:".length()));
            params.put("tags", "");
        }
    }
}
