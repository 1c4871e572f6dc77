/*
 * Reads the flag both before and after each sleep, so clearing it during a sleep stops the loop
 * without a final request. An interrupt ends the loop at once.
 */
package in.co.torlevia.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the licence again every interval while a check is in progress.
 */
public class LicenseCheckTask implements Runnable {
    private final LicenseCheckerNew checker;
    private final long interval;
    private final List productTypes;

    public LicenseCheckTask(LicenseCheckerNew checker, long interval, List productTypes) {
        this.checker = checker;
        this.interval = interval;
        this.productTypes = productTypes;
    }

    @Override
    public void run() {
        while (LicenseCheckerNew.checkInProgress) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            // Each round gets its own copy of the list, which leaves productTypes as it was first
            // given.
            if (LicenseCheckerNew.checkInProgress) checker.requestLicense(new ArrayList(productTypes));
        }
    }
}
