/*
 * Holds a verified flag and a retry counter as package-visible mutable fields.
 */
package in.co.torlevia.license;

class LicenseState {
    boolean verified;
    int retryCount;
}
