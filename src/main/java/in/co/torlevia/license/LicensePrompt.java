/*
 * Contract for licence prompts: set a timeout, then show the prompt and report whether it
 * succeeded.
 */
package in.co.torlevia.license;

import java.util.List;

public interface LicensePrompt {
    void setTimeout(long millis);

    boolean show(List productTypes, boolean showKey, boolean isLicensedChange, String message, boolean configure);
}
