/*
 * Decides whether the requested capabilities may run, either by asking a license server through a
 * LicenseSession or, when a local encrypted license file exists, by decrypting it and checking the
 * machine's MAC address, the playback-only mode and per-capability date ranges. The entry points
 * requestLicense, isLicenseVerified and verifyProductTypes first merge in the enabled
 * capabilities, then checkLicense picks the file or server path; on failure a LicensePopup is
 * shown or the process is stopped. Static state (licenseState, licensedProductTypes,
 * pendingErrors, expiryMessage and the check thread) is shared by every instance. After a success,
 * a LicenseCheckTask thread repeats the check at an interval, and a nested class keeps an
 * encrypted verified flag in Java preferences and has a command-line entry point.
 */
package in.co.torlevia.license;

import com.sahipro.audit.client.Auditer;

import in.co.torlevia.SahiProductType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JOptionPane;

import net.sf.torlevia.PacProxySelector;
import net.sf.torlevia.Proxy;
import net.sf.torlevia.RemoteRequestProcessor;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * All state is static, and instances have no fields of their own; an instance only passes `this`
 * to LicenseCheckTask and LicensePopup so they can call back into it.
 */
public final class LicenseCheckerNew {

    /**
     * Name of the encrypted license file. It is resolved under the userdata config path by
     * getLicenseFilePath, and under a command-line folder by processRevokeLicense.
     */
    static final String licenseFileName = new StringDecoder(new long[]{5679573829223164433L, 
            -1231954921696406414L, -2408581336625111170L, -6167562362610262785L, 5258226373225931761L}, (byte) 0).toString();


   /**
    * Name of a second encrypted data file under the userdata config path, read by checkLicenseFile
    * as the fallback when the server call fails.
    */
   static final String licenseDataFileName = new StringDecoder(new long[]{2184710424555033537L, 2915594672275134026L, 
           2954921179587915710L, -4184292959964791449L}, (byte) 0).toString();

    

    /**
     * Printed between separators before the exit helper runs when the file-based check fails or
     * throws. It is also the default message handed to the popup on failure.
     */
    private static final String licenseErrorMessage = new StringDecoder(new long[]
            {-2403681913575245421L, -7921504419564872289L, -1380262071890314618L}, (byte) 0).toString();

    /**
     * Splits a capability's value from the decrypted map into two parts: index 0 is the start date
     * and index 1 is the end date, both in yyyy-MM-dd.
     */
    private static final String entrySeparator = new StringDecoder(new long[]{5341004188073639554L, 
        8730425325548325224L, 94749943405202649L, 8250468598167991096L}, (byte) 0).toString();

    /**
     * Inserted between the capability name and the formatted start date when isDateValid finds
     * that a start date lies in the future.
     */
    private static final String startDateErrorPrefix = new StringDecoder(new long[]{9078665684680071355L,
            -2005815484784434738L, -919645473886026948L, 615165872010291750L, -8177072086774551166L,
            5769397753471267020L}, (byte) 0).toString();

    /**
     * Inserted between the capability name and the formatted end date when isDateValid finds that
     * an end date has already passed.
     */
    private static final String endDateErrorPrefix = new StringDecoder(new long[]{-535695531516738131L,
            -4200724242134814392L, 910258917077607953L, -3342015150369665234L, 796260532655886914L}, (byte) 0).toString();

    /**
     * Holds verified and retryCount. Once verified is true, later failures are handled
     * differently: a LicenseException exits, and other errors count retries and fall back to the
     * data file.
     */
    private static LicenseState licenseState = new LicenseState();

    /**
     * Filled from the session after a successful server check; getExpiryMessage turns it into the
     * text shown to the user.
     */
    private static String expiryMessage = "";

    /**
     * '|'-separated buffer of messages. It is appended to by isDateValid and by the
     * missing-capability branch, then printed and cleared by printPendingErrors.
     */
    private static String pendingErrors = "";

    /**
     * The most recently started recheck thread; releaseLicense interrupts it when the JVM is not
     * closed by System.exit.
     */
    private static Thread checkThread = null;

    /**
     * Set before the recheck thread starts and cleared by releaseLicense.
     */
    static boolean checkInProgress = false;

    /**
     * Capabilities accepted so far, held as a raw list of SahiProductType. Every add is guarded by
     * contains, so no capability is added twice.
     */
    static List licensedProductTypes = new ArrayList();

    /**
     * Cached by checkLicense on each call; releaseLicense contacts the server only when the
     * license did not come from a local file.
     */
    private static boolean licenseFileExists = false;

    // Route license server traffic through the configured external or PAC proxy.
    static {
        RemoteRequestProcessor.configureExternalProxy();
        PacProxySelector proxySelector;
        // The default selector is replaced only when a PAC selector is available; otherwise the
        // JVM default stays in place.
        if ((proxySelector = PacProxySelector.getProxySelector()) != null) {
            ProxySelector.setDefault(proxySelector);
        }
    }

    /**
     * Order of precedence: a local license file wins, then an empty or missing product key file
     * leads to the key prompt, and only then is the server asked.
     */
    private final void checkLicense(List requestedProductTypes) {
        // The assignment stores the result in the static field as well as testing it, so
        // releaseLicense later knows which path was taken.
        if (licenseFileExists = licenseFileExists()) {
            loadAndVerifyLicense(requestedProductTypes);
            return;
        }
        // A missing key file is created empty and the user is asked for a key with showKey true.
        // If creation fails, the blank-content check below still runs.
        if (!(new File(Configuration.productKeyFilePath())).exists()) {
            try {
                Utils.createNewFile(Configuration.productKeyFilePath());
                showLicensePrompt(requestedProductTypes, true, null, false, "");
                return;
            } catch (IOException ex) {
                // Go on and read whatever product key file is present.
            }
        }
        if (Utils.isBlankOrNull
            (Utils.readFileAsString(Configuration.productKeyFilePath()))) {
            showLicensePrompt(requestedProductTypes, true, null, false, "");
            return;
        }
        // Server path: on success, the requested capabilities become licensed and a recheck runs
        // at the interval the response supplies.
        LicenseSession session = new LicenseSession();
        try {
            LicenseResponse response = session.acquireLicense(requestedProductTypes);
            long interval = response.getCheckInterval();
            // Stores the license server URL that succeeded under the preferences node
            // net.sf.Proxy.
            Preferences preferences = 
                    Preferences.userRoot().node("net.sf.Proxy");
            preferences.put("lastLicenseServer", Configuration.licenseServerUrl);
            licenseState.verified = true;
            if (licenseState.verified) {
                for (int i = 0; i < requestedProductTypes.size(); i++) {
                    SahiProductType sahiProductType = (SahiProductType)requestedProductTypes.get(i);
                    if (!licensedProductTypes.contains(sahiProductType)) {
                        licensedProductTypes.add(sahiProductType);
                    }
                }
            }
            expiryMessage = session.getExpiryMessage();
            // A successful server answer clears the retry count built up by earlier connection
            // failures.
            licenseState.retryCount = 0;
            startCheckThread(requestedProductTypes, interval);
        } catch (LicenseException ex) {
            // A refusal after an earlier success stops the process. Otherwise the requested
            // capabilities are dropped and the popup shows the server's message along with its
            // per-capability dates.
            if (licenseState.verified) {
                exitSahi();
            }
            licensedProductTypes.removeAll(requestedProductTypes);
            LicenseResponse response = ex.getResponse();
            String message = ex.getMessage() + response.getMessage();
            System.out.println(message);
            showLicensePrompt(requestedProductTypes, false, response.getCapabiltyLicenseDates(), 
                    false, message);
        } catch (Exception ex2) {
            if (licenseState.verified) {
                licenseState.retryCount++;
                checkLicenseFile(requestedProductTypes, true);
            } else {
                boolean licenseVerified = checkLicenseFile(requestedProductTypes, false);
                if (licenseVerified == false) {
                    System.out.println("Could not connect to the license server.");
                    LicenseSession.printSeparator();
                    System.out.println("\nIf you use an external proxy to " + 
                            "connect to the internet, please go" +
                            " through the below link to configure Sahi Pro.");
                    System.out.println("http://vendor.example/docs/" + 
                            "configuration-basic.html#External%20Proxy");
                    showLicensePrompt(requestedProductTypes, false, null,
                            false, "Could not connect to the license server.");
                }
            }
        }
    }

    /**
     * Fixed recheck period of 3,600,000 ms, that is 60 × 60 × 1000, or one hour; it is used after
     * file-based successes.
     */
    private void scheduleRecheck(List capabilityTypes) {
        startCheckThread(capabilityTypes, 3600000L);
    }

    /**
     * The flag is set before the thread starts, so the task sees it already true on its first run.
     * Each call replaces the checkThread reference.
     */
    private void startCheckThread(List capabilityTypes, long interval) {
        checkInProgress = true;
        checkThread = new Thread(new LicenseCheckTask(this, interval, capabilityTypes));
        checkThread.start();
    }

    private static boolean licenseFileExists() {
        String licenseFilePath = getLicenseFilePath();
        File licenseFile = new File(licenseFilePath);
        return licenseFile.exists();
    }

    /**
     * Reads and decrypts the license file into a key/value map, then checks the preference flag,
     * the MAC address, the playback-only mode and each requested capability's dates. It returns
     * true only when all of them pass.
     */
    private final boolean loadAndVerifyLicense(List requestedProductTypes) {
        String licenseErrorMsg = licenseErrorMessage;
        boolean licenseValid = false;
        try {
            Path dataFilePath = Paths.get(getLicenseFilePath(), new String[0]);
            byte[] encryptedDataBytes = Files.readAllBytes(dataFilePath);
            String decrDataStr = new PreferenceCipher().decrypt(encryptedDataBytes);
            Map dataMap = Utils.stringToMap(decrDataStr);
            String licensePropertiesfileContent = (String)dataMap.get(new StringDecoder(new long[]{7770302633047843400L, 
                7785483692927880602L, 2865551063560121885L}, (byte) 0).toString());
            // Writes the properties content carried in the license file to the product key file
            // path, so later reads of that file see it.
            Utils.writeFile(licensePropertiesfileContent, Configuration.productKeyFilePath(), true);
            // Both values are millisecond counts: a verification time and a validity window. A
            // missing key makes parseLong throw, and the catch at the end then exits.
            Long verifiedTimeInLong = Long.parseLong((String)dataMap.get(new StringDecoder(new long[]{-7854810829671062851L, 
                8245109118727557538L, 3671460613874486846L}, (byte) 0).toString()));
            Long validityTilllong = Long.parseLong((String)dataMap.get(new StringDecoder(new long[]{8621002142435744468L, 
                -8289690234984256378L, -8074210951208692631L, 2879929334531694291L}, (byte) 0).toString()));
            // The verified flag is set only when the file's timestamp lies within its window and
            // the flag is not yet set. Once set, later runs pass this gate whatever the timestamp
            // says.
            boolean currentTimeStampIsAfterVerifiedTimeStamp = LicenseCheckerNew.SahiLicensePreference.isVerifiedLicense();
            boolean isWithinLastHour = isTimestampRecent(verifiedTimeInLong.longValue(), validityTilllong.longValue());
            if ((isWithinLastHour) && (!currentTimeStampIsAfterVerifiedTimeStamp)) {
                LicenseCheckerNew.SahiLicensePreference.verifyLicense();
                currentTimeStampIsAfterVerifiedTimeStamp = LicenseCheckerNew.SahiLicensePreference.isVerifiedLicense();
            }
            // Without the flag the process stops. The exit helper either ends the JVM or throws,
            // so the return below is never reached.
            if (!currentTimeStampIsAfterVerifiedTimeStamp) {
                LicenseSession.printSeparator();
                System.out.println(licenseErrorMessage);
                LicenseSession.printSeparator();
                exitSahi();
                return false;
            }
            LicenseSession.printSeparator();
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            licenseValid = true;
            // Compared against this machine's address. A mismatch ends the process in the branch
            // further down.
            String ownerMac = (String)dataMap.get(new StringDecoder(new long[]{-3274114195887396912L, 
                -2282035576348852876L}, (byte) 0).toString());
            String currentMac = Auditer.getMacAddress();
            boolean macAddressMatch = currentMac.equals(ownerMac);
            String scheduleChangedKeyTxt = (String)dataMap.get(new StringDecoder(new long[]{-7171220992858760323L, 
                -3364726972056208459L, 2617360820118588691L}, (byte) 0).toString());
            String scheduleChangedVal = (String)dataMap.get(new StringDecoder(new long[]{-4019997451746610853L, 
                7557636164926925174L, 5079622489911798335L}, (byte) 0).toString());
            Map isEachCapabilityLicenseDatesValid = new HashMap();
            Map capabilityExpiryDates = new HashMap();
            String isPlaybackOnly = (String)dataMap.get(new StringDecoder(new long[]{8127444877840469205L, 5197494319193088005L, 4627516568121666827L}, (byte) 0).toString());
            // The value read from the file must agree with the configured playback-only setting.
            // Note that the if has no braces: the final else pairs with this test, and the inner
            // else handles a MAC mismatch.
            boolean isPlaybackOnlyEnabled = isPlaybackOnlyMatch(isPlaybackOnly);
            if (isPlaybackOnlyEnabled)
                if (macAddressMatch) {
                    String turnOffInfoStr = new StringDecoder(new long[]{3275081569927450341L, -8319858083743742016L, 6120139527325516855L, 
                        7193226360758727290L, 1399200089454679869L, 1919063988419565604L}, (byte) 0).toString();

                    // Each requested capability is looked up by fullName. Its result is ANDed into
                    // licenseValid, so a single bad capability fails the whole check.
                    for (Object o : requestedProductTypes) {
                        SahiProductType sahiProductType = (SahiProductType)o;
                        String productShortCode = sahiProductType.fullName;
                        String productValidityDates = (String)dataMap.get(productShortCode);
                        if (!Utils.isBlankOrNull(productValidityDates)) {
                            // A value without the separator makes index 1 throw, and the outer
                            // catch then exits.
                            String[] validityDates = productValidityDates.split(entrySeparator);
                            Date validFrom = formatter.parse(validityDates[0]);
                            Date validUpto = formatter.parse(validityDates[1]);
                            boolean isValidLicense = isDateValid(productShortCode, validFrom, validUpto);
                            isEachCapabilityLicenseDatesValid.put(productShortCode, isValidLicense);
                            licenseValid = (licenseValid) && (isValidLicense);
                            // Stored as a string day count for printCapabilityExpiry.
                            capabilityExpiryDates.put(productShortCode, daysUntil(validUpto) + "");
                        } else {
                            licenseValid = false;
                            // A capability missing from the file is recorded in pendingErrors and
                            // fails the check without stopping the loop.
                            pendingErrors += sahiProductType + turnOffInfoStr;
                        }
                    }
                } else {
                    licenseValid = false;

                    licenseErrorMsg = new StringDecoder(new long[]{8311238283659191857L, -6656758015566959186L, 3452988989052345538L, 
                        2634082151932411466L, -1499133408515559308L, -1080061145067654724L, 6582059286167128196L}, (byte) 0).toString();
                    LicenseSession.printSeparator();
                    System.out.println(licenseErrorMsg);
                    LicenseSession.printSeparator();
                    exitSahi();
                }
            else {
                licenseValid = false;
                licenseErrorMsg = new StringDecoder(new long[]{7830101701479819746L, -8185240065006975132L, -3328743287041525154L, 
                    -7655912052277729246L}, (byte) 0).toString();
                LicenseSession.printSeparator();
                System.out.println(licenseErrorMsg);
                LicenseSession.printSeparator();
                exitSahi();
            }
            // Expiry details, schedule updates and pending errors are printed only on the first
            // success; later rechecks just refresh state and reschedule.
            if (licenseValid) {
                if (!licenseState.verified) {
                    LicenseSession.printCapabilityExpiry(capabilityExpiryDates, requestedProductTypes);
                    LicenseSession.updateSchedule(scheduleChangedKeyTxt, scheduleChangedVal);
                    printPendingErrors();
                }
                licenseState.verified = true;
                for (int i = 0; i < requestedProductTypes.size(); i++) {
                    SahiProductType sahiProductType = (SahiProductType)requestedProductTypes.get(i);
                    if (!licensedProductTypes.contains(sahiProductType)) {
                        licensedProductTypes.add(sahiProductType);
                    }
                }
                scheduleRecheck(requestedProductTypes);
            } else {
                licenseState.verified = false;
                printPendingErrors();
                // On failure the popup receives the per-capability validity map with
                // isLicensedChange true.
                showLicensePrompt(requestedProductTypes, false, isEachCapabilityLicenseDatesValid, true, licenseErrorMsg);
            }
        } catch (Exception ex) {
            LicenseSession.printSeparator();
            System.out.println(licenseErrorMessage);
            LicenseSession.printSeparator();
            exitSahi();
            return false;
        }
        return licenseValid;
    }

    /**
     * Offline fallback. It accepts the data file only while its timestamp lies within the stored
     * window; beyond that, the data also has to match this machine, the product key and the date
     * ranges.
     */
    private final boolean checkLicenseFile(List requestedProductTypes,boolean shouldExitSahi){
        String dataFilePathStr = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getUserdataConfigPath(), licenseDataFileName));
        Path dataFilePath = Paths.get(dataFilePathStr, new String[0]);
        File dataFile = new File(dataFilePathStr);
        boolean licenseVerified = false;
        LicenseSession.printSeparator();
        if (dataFile.exists()) {
            try {
                byte[] encryptedDataBytes = Files.readAllBytes(dataFilePath);
                String decrDataStr = new PreferenceCipher().decrypt(encryptedDataBytes);
                Map dataMap = Utils.stringToMap(decrDataStr);
                Long verifiedTimeInLong = Long.parseLong((String)dataMap.get(new StringDecoder(new long[]{-7854810829671062851L,
                    8245109118727557538L, 3671460613874486846L}, (byte) 0).toString()));
                Long validityTilllong = Long.parseLong((String)dataMap.get(new StringDecoder(new long[]{8621002142435744468L, -8289690234984256378L,
                    -8074210951208692631L, 2879929334531694291L}, (byte) 0).toString()));
                
                // Outside the window the data is ignored, and licenseVerified stays false.
                if(isTimestampRecent(verifiedTimeInLong.longValue(), validityTilllong.longValue())) {
                    licenseVerified = verifyLicenseData(requestedProductTypes, dataMap);
                }
            } catch (Exception ex) {}
        }
        if (!licenseVerified) {
            ServerProbe probe = new ServerProbe();
            // On Windows with the server reachable, the full check runs again. The return value
            // still reports only this file check, not that nested result.
            if (Utils.isWindows() && probe.isReachable()) {
                checkLicense(requestedProductTypes);
            } else if (shouldExitSahi) {
                System.out.println("Could not connect to the license server.");
                System.out.println("\nIf you use an external proxy to connect to the internet, please go through the below link to configure Sahi Pro.");
                System.out.println("http://vendor.example/docs/configuration-basic.html#External%20Proxy");
                LicenseSession.printSeparator();
                exitSahi();
            }
        }
        return licenseVerified;
    }


    /**
     * Never returns normally: it either calls System.exit(0) or stops the running instance and
     * throws a RuntimeException to unwind the caller.
     */
    private static void exitSahi() {
        if (Configuration.isSahiCloseBySystemExitEnabled()) {
            System.exit(0);
        } else {
            Proxy.stopCurrentIntanceWithOutExit();
            throw new RuntimeException();
        }
    }

    /**
     * Opens the configuration dialog for all available capabilities, with the currently licensed
     * ones preselected through the constructor.
     */
    public static void showConfigureLicenseDialog() {
        List availableProductTypes = Configuration.getAvailableProductTypes();
        LicenseConfigDialog configDialog = new LicenseConfigDialog(licensedProductTypes, null);
        configDialog.show(availableProductTypes, false, false, null, true);
    }

    /**
     * When license popups are disabled, the exit helper ends the flow before any dialog is built.
     */
    private void showLicensePrompt(List requestedProductTypes, boolean showKey,
                             Map capabilityLicensedDates, boolean isLicensedChange, String message) {
        if (!Configuration.isLicensePopupEnabled()) {
            exitSahi();
        }

        LicensePrompt popup = new LicensePopup(this, licensedProductTypes, capabilityLicensedDates, requestedProductTypes);


        // With an instance already running, the popup closes after 10 × 60 × 1000 = 600,000 ms.
        if (Proxy.hasRunningIntance()) {
            int minutes = 10;
            long millis = minutes * 60 * 1000;
            popup.setTimeout(millis);
        }
        if (showKey) {
            LicenseSession.printSeparator();
            System.out.println("Please enter your product key.");
            LicenseSession.printSeparator();
        }
        boolean success = popup.show(requestedProductTypes, showKey, isLicensedChange, message, false);
        // If the popup reports failure, the current instance is stopped.
        if (!success) {
            Proxy.stopCurrentIntance();
        }
    }

    private static String getLicenseFilePath() {
        String filePath = Utils.concatPaths(Configuration.getUserdataConfigPath(), licenseFileName);
        filePath = Utils.makePathOSIndependent(filePath);
        return filePath;
    }

    /**
     * The list is mutated first to add enabled capabilities not yet licensed and to drop disabled
     * ones. An empty result prompts only when nothing is licensed yet; otherwise nothing happens.
     */
    final void requestLicense(List requestedProductTypes) {
        syncProductTypes(requestedProductTypes);
        if ((requestedProductTypes.size() == 0) && (licensedProductTypes.isEmpty())) {
            String msg = "Please select at least one Sahi Pro Capability.";
            LicenseSession.printSeparator();
            System.out.println(msg);
            LicenseSession.printSeparator();
            showLicensePrompt(requestedProductTypes, false, null, false, msg);
        } else if (requestedProductTypes.size() > 0) {
            checkLicense(requestedProductTypes);
        }
    }

    /**
     * Uses the local license file if present, otherwise the server's validity answer. Any
     * exception runs the data-file fallback with exit on failure and returns false.
     */
    public final boolean isLicenseVerified() {
        List availableProductTypes = Configuration.getAvailableProductTypes();
        syncProductTypes(availableProductTypes);
        if ((availableProductTypes.size() == 0) && (licensedProductTypes.isEmpty())) {
            return false;
        }
        boolean licenseValid = false;
        if (availableProductTypes.size() > 0) {
            LicenseSession session = new LicenseSession();
            try {
                if (licenseFileExists()) {
                    licenseValid = loadAndVerifyLicense(availableProductTypes);
                } else {
                    LicenseResponse licenseResponse = session.acquireLicense(availableProductTypes);
                    licenseValid = licenseResponse.getIsValid();
                }
            } catch (Exception e) {
                checkLicenseFile(availableProductTypes, true);
                licenseValid = false;
            }
        }
        return licenseValid;
    }

    /**
     * Same per-capability date logic as loadAndVerifyLicense, but the stored product key must also
     * equal the configured one. It has no preference-flag gate and does not prompt on failure.
     */
    private final boolean verifyLicenseData(List requestedProductTypes, Map dataMap) throws ParseException{
        boolean licenseValid = false;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentMac = Auditer.getMacAddress();
        String ownerMac = (String)dataMap.get(new StringDecoder(new long[]{-3274114195887396912L, 
            -2282035576348852876L}, (byte) 0).toString());
        boolean macAddressMatch = currentMac.equals(ownerMac);
        String currentPKey = Configuration.getProductKey();
        String ownerPKey = (String)dataMap.get(new StringDecoder(new long[]{-3258236814716536975L, 4727391223367442296L, -7019884444926789778L}, (byte) 0).toString());
        boolean productKeyMatch = currentPKey.equals(ownerPKey);
        String scheduleChangedKeyTxt = (String)dataMap.get(new StringDecoder(new long[]{-7171220992858760323L, 
            -3364726972056208459L, 2617360820118588691L}, (byte) 0).toString());

        String scheduleChangedVal = (String)dataMap.get(new StringDecoder(new long[]{-4019997451746610853L, 
            7557636164926925174L, 5079622489911798335L}, (byte) 0).toString());

        Map isEachCapabilityLicenseDatesValid = new HashMap();
        Map capabilityExpiryDates = new HashMap();

        licenseValid = true;

        String isPlaybackOnly = (String)dataMap.get(new StringDecoder(new long[]{8127444877840469205L, 5197494319193088005L, 4627516568121666827L}, (byte) 0).toString());
        boolean isPlaybackOnlyEnabled = isPlaybackOnlyMatch(isPlaybackOnly);
        // All three conditions must hold before any dates are examined; otherwise the result is
        // false.
        if ((productKeyMatch) && (macAddressMatch) && (isPlaybackOnlyEnabled)) {
            for (Object o : requestedProductTypes) {
                SahiProductType sahiProductType = (SahiProductType)o;
                String productShortCode = sahiProductType.fullName;
                String productValidityDates = (String)dataMap.get(productShortCode);
                if (!Utils.isBlankOrNull(productValidityDates)) {
                    String[] validityDates = productValidityDates.split(entrySeparator);
                    Date validFrom = formatter.parse(validityDates[0]);
                    Date validUpto = formatter.parse(validityDates[1]);
                    boolean isValidLicense = isDateValid(productShortCode, validFrom, validUpto);
                    isEachCapabilityLicenseDatesValid.put(productShortCode, Boolean.valueOf(isValidLicense));
                    licenseValid = (licenseValid) && (isValidLicense);
                    capabilityExpiryDates.put(productShortCode, daysUntil(validUpto) + "");
                } else {
                    licenseValid = false;
                }
            }
        } else {
            licenseValid = false;
        }
        // As in loadAndVerifyLicense, messages are printed only on the first success, and an
        // hourly recheck is then scheduled.
        if (licenseValid) {
            if (!licenseState.verified) {
                LicenseSession.printCapabilityExpiry(capabilityExpiryDates, requestedProductTypes);
                LicenseSession.updateSchedule(scheduleChangedKeyTxt, scheduleChangedVal);
                printPendingErrors();
            }
            licenseState.verified = true;
            for (int i = 0; i < requestedProductTypes.size(); i++) {
                SahiProductType sahiProductType = (SahiProductType)requestedProductTypes.get(i);
                if (!licensedProductTypes.contains(sahiProductType)) {
                    licensedProductTypes.add(sahiProductType);
                }
            }
            scheduleRecheck(requestedProductTypes);
        }
        return licenseValid;
    }

    /**
     * Only server-acquired licenses are released. File-based ones are skipped because
     * licenseFileExists is true.
     */
    public static void releaseLicense() {
        if ((licenseState.verified) && (!licenseFileExists)) {
            LicenseSession session = new LicenseSession();
            session.releaseLicense(Configuration.getEnabledProductTypes());
            if (!Configuration.isSahiCloseBySystemExitEnabled()) {
                checkInProgress = false;
                checkThread.interrupt();
            }
        }
    }

    /**
     * Returns an empty string when there is no message; otherwise it appends a fixed line about
     * buying or renewing.
     */
    public static String getExpiryMessage() {
        if (Utils.isBlankOrNull(expiryMessage)) {
            return "";
        }
        return expiryMessage + "\nPlease visit http://vendor.example/ to buy/renew your license.";
    }

    /**
     * "Y" means playback-only; null, blank or any other value means not. The result is true when
     * that matches the configuration: for example, configuration true with "N" gives false.
     */
    private static boolean isPlaybackOnlyMatch(String receivedPlaybackOnlyMode) {
        boolean isPlaybackOnlyMode = false;
        if (!Utils.isBlankOrNull(receivedPlaybackOnlyMode)) {
            isPlaybackOnlyMode = receivedPlaybackOnlyMode.equals("Y");
        }
        boolean isPlaybackOnlyEnabled = Configuration.isSahiPlaybackOnlyEnabled() == isPlaybackOnlyMode;
        return isPlaybackOnlyEnabled;
    }

    /**
     * Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so now is today's midnight.
     * Parsed dates are also midnights, so both bounds are inclusive: an end date equal to today
     * gives compareTo 0 and still passes.
     */
    private static boolean isDateValid(String producType, Date validFrom, Date validUpto) {
        Calendar today = Calendar.getInstance();
        today.set(11, 0);
        today.set(12, 0);
        today.set(13, 0);
        today.set(14, 0);
        Date now = today.getTime();
        int isPreviousDate = validFrom.compareTo(now);
        int isFutureDate = validUpto.compareTo(now);
        boolean isStartDateValid = isPreviousDate <= 0;
        boolean isEndDateValid = isFutureDate >= 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        // A failing bound adds "name + prefix + dd MMMM yyyy date|" to pendingErrors. Both bounds
        // can add an entry for the same capability.
        if (!isStartDateValid) {
            pendingErrors += producType + startDateErrorPrefix + dateFormat.format(validFrom) + "|";
        }
        if (!isEndDateValid) {
            pendingErrors += producType + endDateErrorPrefix + dateFormat.format(validUpto) + "|";
        }
        if ((isStartDateValid) && (isEndDateValid)) {
            return true;
        }
        return false;
    }

    /**
     * split takes a regex, so the pipe is escaped. Trailing empty pieces are dropped and blank
     * ones skipped, and the buffer is always cleared afterwards.
     */
    private static void printPendingErrors() {
        String[] errors = pendingErrors.split("\\|");
        int count = errors.length;
        for (int i = 0; i < count; i++) {
            String error = errors[i];
            if (!Utils.isBlankOrNull(error)) {
                System.out.println(error);
                LicenseSession.printSeparator();
            }
        }
        pendingErrors = "";
    }

    /**
     * Integer division truncates toward zero. For example, an end date at today's midnight seen at
     * 10:00 gives -36,000,000 / 86,400,000 = 0, and 36 hours ahead gives 1.
     */
    private int daysUntil(Date date) {
        long now = new Date().getTime();
        long millisecondsPerDay = 86400000L;
        long diff = date.getTime() - now;
        return (int)(diff / millisecondsPerDay);
    }

    /**
     * Mutates the caller's list: disabled capabilities are removed, and enabled ones that are
     * neither requested nor licensed are added.
     */
    private static void syncProductTypes(List requestedProductTypes) {
        List availableProductTypes = Configuration.getAvailableProductTypes();
        for (int i = 0; i < availableProductTypes.size(); i++) {
            SahiProductType sahiProductType = (SahiProductType)availableProductTypes.get(i);
            if (!Configuration.isCapabilityEnabled(sahiProductType.capabilityName)) {
                requestedProductTypes.remove(sahiProductType);
            } else if ((!requestedProductTypes.contains(sahiProductType)) && (!licensedProductTypes.contains(sahiProductType))) {
                requestedProductTypes.add(sahiProductType);
            }
        }
    }

    /**
     * Requests a license only for the available capabilities that are not yet licensed, and does
     * nothing when all are covered.
     */
    public static final void verifyProductTypes() {
        List availableProductTypes = Configuration.getAvailableProductTypes();
        if (licensedProductTypes.size() > 0) {
            availableProductTypes.removeAll(licensedProductTypes);
        }
        if (availableProductTypes.size() > 0) {
            LicenseCheckerNew checker = new LicenseCheckerNew();
            checker.requestLicense(availableProductTypes);
        }
    }

    /**
     * Uses the absolute difference, so a timestamp ahead of the clock also counts. For example, 30
     * minutes off with a 3,600,000 ms window gives 1,800,000 < 3,600,000, which is true.
     */
    private static synchronized boolean isTimestampRecent(long verifiedTimeInLong, long validityTilllong) {
        long timeDiff = Math.abs(verifiedTimeInLong - System.currentTimeMillis());
        boolean verifiedTimestampOlderThanOneHour = timeDiff < validityTilllong;
        return verifiedTimestampOlderThanOneHour;
    }

    /**
     * Decrypts the configured bytes into a comma-separated list and compares each trimmed entry
     * exactly. A decryption or parse failure returns false.
     */
    public static boolean isIgnoreMacAddress(String isIgnoreMacAddressKey) {
        byte[] ignoreMacAddressInfo = Configuration.getIgnoreMacAddressInfo();
        try {
            String ignoreMacAddressInfoStr = new PreferenceCipher().decrypt(ignoreMacAddressInfo);
            for(String ignoreMacAddress : ignoreMacAddressInfoStr.split(",")) {
                if(ignoreMacAddress.trim().equals(isIgnoreMacAddressKey)) {
                    return true;
                }
            }
            return false;
        }catch(Exception ex) {
            return false;
       }
    }

    private static void showRestartMessage() {
        String msg = "Configure license changes saved successfully. Please restart Sahi Pro.";
        System.out.println("\n---------------------------------------------------------------------------");
        System.out.println(msg);
        System.out.println("---------------------------------------------------------------------------");
        // Option type -1 is DEFAULT_OPTION and message type 1 is INFORMATION_MESSAGE.
        JOptionPane.showConfirmDialog(null, new Object[]{msg}, "Configure License", -1, 1);
    }

    /**
     * Keeps a single encrypted verified flag in Java user preferences and provides a command-line
     * entry point for revoking a license or printing the MAC address.
     */
    public static final class SahiLicensePreference {
        private static final String preferenceKey = new StringDecoder(new long[]{2552152263459044306L,
                -9177558586003257792L}, (byte) 0).toString();

        private static final String verifiedFlagKey = new StringDecoder(new long[]{6669902235268156845L, 
            7164031191649176335L, -5703953456060576601L, 7471583929253317628L}, (byte) 0).toString();

        private static Preferences preferences;

        static {
            // When run from the command line without an initialised configuration, paths are set
            // two levels up so that preferences and file paths resolve.
            if (Utils.isBlankOrNull(Configuration.getBaseDir())) {
                Configuration.init("../..", Utils.concatPaths("../..", "userdata"));
            }
            preferences = Preferences.userNodeForPackage(SahiLicensePreference.class);
        }

        /**
         * Encrypts the whole map and overwrites the single stored blob, so only the entries passed
         * in survive.
         */
        private static void setPreference(Map attribs) throws UnsupportedEncodingException, 
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, 
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            String attributes = Utils.mapToString(attribs);
            byte[] attributesEncrypted = new PreferenceCipher().encrypt(attributes);
            preferences.putByteArray(preferenceKey, attributesEncrypted);
        }

        /**
         * Returns null when nothing has been stored yet; decryption errors propagate to the
         * caller.
         */
        private static Map getPreference() throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
                InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            Map params = null;
            String paramsDecrStr;
            byte[] paramsEncr = preferences.getByteArray(preferenceKey, null);
            if (paramsEncr != null) {
                paramsDecrStr = new PreferenceCipher().decrypt(paramsEncr);
                params = Utils.stringToMap(paramsDecrStr);
            }
            return params;
        }

        /**
         * Failures are printed rather than thrown, so the stored flag keeps its previous value.
         */
        private static void changeVerifiedLicense(boolean value) {
            Map attribs = new HashMap();
            attribs.put(verifiedFlagKey, value + "");
            try {
                setPreference(attribs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        static void verifyLicense() {
            changeVerifiedLicense(true);
        }

        private static void revokeLicense() {
            changeVerifiedLicense(false);
        }

        /**
         * Returns false when no blob or key is present or decryption fails. Boolean.parseBoolean
         * gives true only for "true", ignoring case.
         */
        static boolean isVerifiedLicense() {
            try {
                Map params = getPreference();
                if ((params != null) && (params.containsKey(verifiedFlagKey))) {
                    String paramValue = (String)params.get(verifiedFlagKey);
                    return Boolean.parseBoolean(paramValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * args[1] is the folder holding the license file. An existing revokekey.txt is printed
         * again, and the license is not touched a second time.
         */
        private static final void processRevokeLicense(String[] args) {
            System.out.println("REVOKING LICENSE");
            try {
                String folderPath = args[1] + "/";
                String revokeKeyFileStr = folderPath + "revokekey.txt";
                File revokeKeyFile = new File(Utils.makePathOSIndependent(revokeKeyFileStr));
                if (revokeKeyFile.exists()) {
                    System.out.println("YOUR REVOKE KEY IS >> " + Utils.readFileAsString(revokeKeyFile));
                    return;
                }
                String dataFilePathStr = folderPath + LicenseCheckerNew.licenseFileName;
                File dataFile = new File(Utils.makePathOSIndependent(dataFilePathStr));
                if (!dataFile.exists()) {
                    System.out.println("NO LICENSE FOUND.");
                    return;
                }
                byte[] encryptedDataBytes = Utils.readFile(dataFile);
                // Decryption happens before the delete, so a file that cannot be read is left in
                // place and reported as unable to revoke.
                String encrtptedDataStr = new PreferenceCipher().decrypt(encryptedDataBytes);
                // Only after a successful delete is the flag cleared, the revoke key saved and
                // printed, and the local server asked to stop.
                if (dataFile.delete()) {
                    Map dataMap = Utils.stringToMap(encrtptedDataStr);
                    SahiLicensePreference.revokeLicense();
                    String revokeKey = (String)dataMap.get(new StringDecoder(new long[]{-8982371034179395318L,
                        -5853294135801233463L, -3283120007824610293L}, (byte) 0).toString());
                    revokeKeyFile.createNewFile();
                    Utils.writeFile(revokeKey, revokeKeyFileStr, true);
                    System.out.println("YOUR REVOKE KEY IS >> " + revokeKey);
                    System.out.println("YOUR LICENSE REVOKED SUCCESSFULLY.");
                    stopSahi();
                    return;
                }
                System.out.println("UNABLE TO REVOKE LICENSE");
            } catch (Exception e) {
                System.out.println("UNABLE TO REVOKE LICENSE");
            }
        }

        private static void getClientMacAddress() {
            String message = "YOUR MAC ADDRESS IS >> " + Auditer.getMacAddress();
            System.out.println(message);
        }

        /**
         * Sends a request to the local stop endpoint on the configured port. All errors are
         * ignored, so it is harmless when nothing is listening.
         */
        private static final void stopSahi() {
            try {
                int workingPort = Configuration.getPort();
                URL stopURL = new URL("http://localhost:" + workingPort + "/_s_/dyn/stopserver");
                InputStream inputStream = stopURL.openStream();
                inputStream.close();
            } catch (MalformedURLException ex) {
            } catch (IOException ex) {}
        }
        /**
         * args[0] selects the command; REVOKE_LICENSE also needs args[1], and unknown commands do
         * nothing.
         */
        public static void main(String[] args) {
            String cmd = args[0];
            if (cmd.equals("REVOKE_LICENSE")) {
                processRevokeLicense(args);
            } else if (cmd.equals("MACADDRESS")) {
                getClientMacAddress();
            }
        } 
    }
}
