package in.co.torlevia;

/**
 * The capabilities an install can be licensed for. fullName is the name the licence data and
 * server use, capabilityName the one in the settings.
 */
public enum SahiProductType {
    WEB("Web", "web"),
    DESKTOP("Desktop", "desktop"),
    MOBILE("Mobile", "mobile"),
    SAP("SAP", "sap");

    public final String fullName;
    public final String capabilityName;

    SahiProductType(String fullName, String capabilityName) {
        this.fullName = fullName;
        this.capabilityName = capabilityName;
    }

    @Override
    public String toString() {
        return fullName + " capability";
    }
}
