/*
 * Reads device-farm settings and two test-spec templates once, when the class loads, and only if
 * mobile automation is enabled; it then builds shell command strings and test-spec files by
 * replacing $-prefixed placeholders with configured ARNs and values passed in by callers. The
 * static block loads the properties and calls init, which fills every static field, so each later
 * method depends on init having run to the point that sets the field it reads. Android and iOS
 * have parallel fields and methods, while the upload, upload-status and delete-upload commands are
 * shared by both. parseJSON turns a JSON string into Rhino values.
 */
package net.sf.torlevia.util;

import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class AWSDeviceFarmUtils {
    private static final Logger logger = Logger.getLogger(AWSDeviceFarmUtils.class.getName());
    /**
     * Filled only by the static block; it stays empty when mobile automation is disabled or the
     * file fails to load.
     */
    private static Properties awsDeviceFarmProperties = new Properties();
    private static String projectARN;
    private static String mainAppARN;
    private static String sahiAppARN;
    private static String sahiAppTestARN;
    private static String scheduleRunCommand;
    private static String testSpecCreateUploadCommand;
    private static String testName;
    private static String testSpecData;
    private static boolean deleteTestSpec;
    private static String awsDeviceFarmEnabled;
    private static String testSpecUploadCommand;
    private static String getUploadCommand;
    private static String deleteUploadCommand;
    private static String awsGetPublicHostNameCommand;
    /**
     * Output of the hostname command, substituted for $HOST in both test-spec templates; it stays
     * null when that command is blank.
     */
    private static String awsPublicDNS;
    
    // iOS properties
    private static String projectARNIOS;
    private static String mainAppARNIOS;
    private static String sahiAppTestARNIOS;
    private static String scheduleRunCommandIOS;
    private static String testSpecCreateUploadCommandIOS;
    private static String testNameIOS;
    private static String testSpecDataIOS;
    /**
     * Stays 0 if init fails before its last line.
     */
    private static int maxDeviceLoadTimeIOS;
    private static boolean deleteTestSpecIOS;
    
    static {
        // When this is false, every field keeps its default (null, false or 0), and any method
        // that calls replace on a null template throws NullPointerException.
        if (Configuration.isMobileAutomationEnabled()) {
            String awsDeviceFarmPropertiesPath = Utils.concatPaths(Configuration.getUserdataConfigPath(), "aws_devicefarm.properties");
            try {
                Configuration.loadProperties(awsDeviceFarmPropertiesPath, awsDeviceFarmProperties);
                init();
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
    }
    
    /**
     * Fields are assigned in this order, so an exception partway leaves every later field unset.
     */
    private static void init() throws Exception {
        projectARN = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.project.arn");
        mainAppARN = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.main_app.arn");
        sahiAppARN = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.sahi_app.arn");
        sahiAppTestARN = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.sahi_app_test.arn");
        scheduleRunCommand = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.schedule_run.command");
        testSpecCreateUploadCommand = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.create.upload.test_spec.command");
        testName = awsDeviceFarmProperties.getProperty("android.aws.devicefarm.test.name");
        // Only the exact lowercase "true" enables deletion; a missing key gives false, because
        // "true".equals(null) is false.
        deleteTestSpec = "true".equals(awsDeviceFarmProperties.getProperty("android.aws.devicefarm.delete.test_spec.after.execution"));
        
        testSpecData = Utils.readFileAsString(Utils.concatPaths(Configuration.getUserdataConfigPath(), "android_aws_devicefarm_testspec.txt"));
        awsDeviceFarmEnabled = awsDeviceFarmProperties.getProperty("aws.devicefarm.enabled");
        testSpecUploadCommand = awsDeviceFarmProperties.getProperty("aws.devicefarm.upload.test_spec.command");
        getUploadCommand = awsDeviceFarmProperties.getProperty("aws.devicefarm.get_upload.command");
        deleteUploadCommand = awsDeviceFarmProperties.getProperty("aws.devicefarm.delete_upload.command");
        awsGetPublicHostNameCommand = awsDeviceFarmProperties.getProperty("aws.ec2.get.public_hostname.command");
        // The command runs once, at class load; its result is reused for every test spec written
        // later.
        if (!Utils.isBlankOrNull(awsGetPublicHostNameCommand)) {
            awsPublicDNS = Utils.executeCommand(awsGetPublicHostNameCommand);
        }
        
        projectARNIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.project.arn");
        mainAppARNIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.main_app.arn");
        sahiAppTestARNIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.sahi_app_test.arn");
        scheduleRunCommandIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.schedule_run.command");
        testSpecCreateUploadCommandIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.create.upload.test_spec.command");
        testNameIOS = awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.test.name");
        deleteTestSpecIOS = "true".equals(awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.delete.test_spec.after.execution"));
        testSpecDataIOS = Utils.readFileAsString(Utils.concatPaths(Configuration.getUserdataConfigPath(), "ios_aws_devicefarm_testspec.txt"));
        // Runs last, so a missing or non-numeric value throws NumberFormatException only after
        // every other field is set.
        maxDeviceLoadTimeIOS = Integer.parseInt(awsDeviceFarmProperties.getProperty("ios.aws.devicefarm.max_device_load_time"));
    }
    
    /**
     * String.replace substitutes every literal occurrence, so with port 9999 each "$PORT" becomes
     * "9999". awsPublicDNS and deviceId must be non-null, because replace rejects a null
     * replacement.
     */
    public static void updateTestSpec(String deviceId, String fileName) {
        String testSpec = testSpecData.replace("$HOST", awsPublicDNS) 
                .replace("$PORT", "" + Configuration.getPort())
                .replace("$MODE_SESSION_KEY", deviceId);
        Utils.writeFile(testSpec, fileName, true);
    }
    
    /**
     * The checks run in this order, and the first blank value decides the message. testName and
     * devicePoolARN are not checked, yet they must be non-null for replace to succeed.
     */
    public static String getScheduleRunCommand(String devicePoolARN, String testSpecARN) throws Exception {
        if (Utils.isBlankOrNull(projectARN)) {
            throw new Exception("Project ARN is not specified.");
        }
        if (Utils.isBlankOrNull(mainAppARN)) {
            throw new Exception("Main app ARN is not specified.");
        }
        if (Utils.isBlankOrNull(testSpecARN)) {
            throw new Exception("Test specification ARN is not specified.");
        }
        if (Utils.isBlankOrNull(sahiAppARN)) {
            throw new Exception("Sahi app ARN is not specified.");
        }
        if (Utils.isBlankOrNull(sahiAppTestARN)) {
            throw new Exception("Sahi app test ARN is not specified.");
        }
        if (Utils.isBlankOrNull(scheduleRunCommand)) {
            throw new Exception("AWS devicefarm schedule-run command is not specified.");
        }
        // This only guards configuration: the hostname command itself does not appear in the
        // returned string.
        if (Utils.isBlankOrNull(awsGetPublicHostNameCommand)) {
            throw new Exception("AWS EC2 get public hostname command is not specified.");
        }
        // None of these placeholders is a prefix of another ("$sahiAppARN" and "$sahiAppTestARN"
        // differ after "$sahiApp"), so the order of the replacements does not change the result.
        // For example, "--project-arn $projectARN" with projectARN "arn:p" becomes "--project-arn
        // arn:p".
        return scheduleRunCommand.replace("$projectARN", projectARN)
            .replace("$sahiAppARN", sahiAppARN)
            .replace("$devicePoolARN", devicePoolARN)
            .replace("$testName", testName)
            .replace("$testSpecARN", testSpecARN)
            .replace("$sahiAppTestARN", sahiAppTestARN)
            .replace("$mainAppARN", mainAppARN);
    }

    /**
     * Nothing is validated here; a null template, projectARN or uploadName throws
     * NullPointerException.
     */
    public static String getTestSpecCreateUploadCommand(String uploadName) {
        return testSpecCreateUploadCommand.replace("$projectARN", projectARN).replace("$uploadName", uploadName);
    }
    
    /**
     * Returns the flag parsed in init; it is false unless the property was exactly "true".
     */
    public static boolean deleteTestSpec() {
        return deleteTestSpec;
    }
    
    public static boolean isAWSDeviceFarmEnabled() {
        // Compared against the raw property, so a missing key or any other spelling gives false.
        return "true".equals(awsDeviceFarmEnabled);
    }
    
    /**
     * Shared by Android and iOS; both arguments must be non-null.
     */
    public static String getTestSpecUploadCommand(String testSpecPath, String uploadURL) {
        return testSpecUploadCommand.replace("$testSpecPath", testSpecPath).replace("$uploadURL", uploadURL);
    }
 
    /**
     * Shared by both platforms; the same upload ARN also works with getDeleteUploadCommand.
     */
    public static String getCommandToCheckTestSpecUploadStatus(String uploadARN) {
        return getUploadCommand.replace("$uploadARN", uploadARN);
    }
    
    public static String getDeleteUploadCommand(String uploadARN) {
        return deleteUploadCommand.replace("$uploadARN", uploadARN);
    }
    
    /**
     * Each call opens its own Rhino context, uses interpreted mode (optimization level -1) and
     * creates fresh standard objects, so calls share no state.
     */
    public static Object parseJSON(String json) {
        Context cx = Context.enter();
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        cx.setOptimizationLevel(-1);
        ScriptableObject scope = cx.initStandardObjects();
        JsonParser jp = new JsonParser(cx, scope);
        try {
            // JSON objects and arrays come back as Rhino scriptable objects, and scalars come back
            // as Java strings, numbers or booleans.
            return jp.parseValue(json);
        } catch (JsonParser.ParseException e) {
            // On malformed input the text and the stack trace are printed and the method returns
            // null, so callers must handle null.
            System.out.println(json);
            e.printStackTrace();
        } finally {
            // Runs on every path, pairing with Context.enter so the context does not stay attached
            // to the thread.
            Context.exit();
        }
        return null;
    }

    /**
     * Same as updateTestSpec, but uses the iOS template and also fills $NUM_TESTS with the fixed
     * value "10".
     */
    public static void updateTestSpecIOS(String deviceId, String fileName) {
        String testSpec = testSpecDataIOS.replace("$HOST", awsPublicDNS) 
                .replace("$PORT", "" + Configuration.getPort())
                .replace("$MODE_SESSION_KEY", deviceId)
                .replace("$NUM_TESTS", "10");
        Utils.writeFile(testSpec, fileName, true);
        
    }


    /**
     * Mirrors the Android checks, except that no Sahi app ARN is required and none is substituted.
     */
    public static String getScheduleRunCommandIOS(String devicePoolARN, String testSpecARN) throws Exception {
        if (Utils.isBlankOrNull(projectARNIOS)) {
            throw new Exception("Project ARN is not specified.");
        }
        if (Utils.isBlankOrNull(mainAppARNIOS)) {
            throw new Exception("Main app ARN is not specified.");
        }
        if (Utils.isBlankOrNull(testSpecARN)) {
            throw new Exception("Test specification ARN is not specified.");
        }
        if (Utils.isBlankOrNull(sahiAppTestARNIOS)) {
            throw new Exception("Sahi app test ARN is not specified.");
        }
        if (Utils.isBlankOrNull(scheduleRunCommandIOS)) {
            throw new Exception("AWS devicefarm schedule-run command is not specified.");
        }
        if (Utils.isBlankOrNull(awsGetPublicHostNameCommand)) {
            throw new Exception("AWS EC2 get public hostname command is not specified.");
        }
        return scheduleRunCommandIOS.replace("$projectARN", projectARNIOS)
            .replace("$devicePoolARN", devicePoolARN)
            .replace("$testName", testNameIOS)
            .replace("$testSpecARN", testSpecARN)
            .replace("$sahiAppTestARN", sahiAppTestARNIOS)
            .replace("$mainAppARN", mainAppARNIOS);
    }

    /**
     * Uses the iOS template and the iOS project ARN; as on Android, nothing is validated before
     * replace.
     */
    public static String getTestSpecCreateUploadCommandIOS(String uploadName) {
        return testSpecCreateUploadCommandIOS.replace("$projectARN", projectARNIOS).replace("$uploadName", uploadName);
    }

    /**
     * Set independently of the Android flag, from the ios-prefixed property.
     */
    public static boolean deleteTestSpecIOS() {
        return deleteTestSpecIOS;
    }

    /**
     * Returns 0 if init failed before this value was parsed.
     */
    public static int getMaxDeviceLoadTimeIOS() {
        return maxDeviceLoadTimeIOS;
    }
}
