package in.co.torlevia.license;

/**
 * The licence server refused; the response says why.
 */
public class LicenseException extends Exception {
    private final LicenseResponse response;

    public LicenseException(String message, LicenseResponse response) {
        super(message);
        this.response = response;
    }

    public LicenseResponse getResponse() {
        return response;
    }
}
