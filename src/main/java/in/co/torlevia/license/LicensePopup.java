package in.co.torlevia.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The licence prompt: after the user's choices are saved it asks the checker again, and succeeds
 * when the capabilities asked for are now licensed.
 */
public class LicensePopup extends LicenseConfigDialog {
    private final LicenseCheckerNew checker;
    private final List requestedProductTypes;

    public LicensePopup(LicenseCheckerNew checker, List licensedProductTypes, Map capabilityLicensedDates, List requestedProductTypes) {
        super(licensedProductTypes, capabilityLicensedDates);
        this.checker = checker;
        this.requestedProductTypes = requestedProductTypes;
    }

    @Override
    protected boolean apply(List productTypes) {
        checker.requestLicense(new ArrayList(requestedProductTypes));
        return !licensedProductTypes.isEmpty() && licensedProductTypes.containsAll(requestedProductTypes);
    }
}
