/*
 * Tests the AWS Device Farm helper's command building, test-spec filling and JSON parsing against
 * configuration written once by setUp. setUp installs a test environment with mobile automation on
 * and port 9123, then writes a properties file and two test-spec templates into the userdata
 * config folder. Each test then reads those values back only through the helper's static methods.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.util.Map;

import junit.framework.TestCase;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.config.TestInstall;

public class AWSDeviceFarmUtilsTest extends TestCase {
    /**
     * Static so the files are written once per JVM, because JUnit 3 runs setUp before every test
     * method on a new instance.
     */
    private static boolean installed;

    @Override
    protected void setUp() throws Exception {
        if (installed) return;
        installed = true;
        TestInstall.create("mobile.automation.enabled=true", "server.port=9123");
        String config = Configuration.getUserdataConfigPath();
        Utils.writeFile(String.join("\n",
                "android.aws.devicefarm.project.arn=arn:project",
                "android.aws.devicefarm.main_app.arn=arn:main",
                "android.aws.devicefarm.sahi_app.arn=arn:app",
                "android.aws.devicefarm.sahi_app_test.arn=arn:apptest",
                "android.aws.devicefarm.schedule_run.command=aws schedule-run $projectARN $sahiAppARN $devicePoolARN $testName $testSpecARN $sahiAppTestARN $mainAppARN",
                "android.aws.devicefarm.create.upload.test_spec.command=aws create-upload $projectARN $uploadName",
                "android.aws.devicefarm.test.name=androidTest",
                "aws.devicefarm.enabled=true",
                "aws.ec2.get.public_hostname.command=echo ec2-host.example",
                "ios.aws.devicefarm.project.arn=arn:iproject",
                "ios.aws.devicefarm.main_app.arn=arn:imain",
                "ios.aws.devicefarm.sahi_app_test.arn=arn:iapptest",
                "ios.aws.devicefarm.schedule_run.command=aws schedule-run $projectARN $devicePoolARN $testName $testSpecARN $sahiAppTestARN $mainAppARN",
                "ios.aws.devicefarm.test.name=iosTest",
                "ios.aws.devicefarm.max_device_load_time=120"), Utils.concatPaths(config, "aws_devicefarm.properties"), true);
        // The expected host in testUpdateTestSpecFillsHostPortAndKey matches what the configured
        // echo command prints, and the expected port is server.port=9123.
        Utils.writeFile("host=$HOST port=$PORT key=$MODE_SESSION_KEY", Utils.concatPaths(config, "android_aws_devicefarm_testspec.txt"), true);
        Utils.writeFile("host=$HOST port=$PORT key=$MODE_SESSION_KEY tests=$NUM_TESTS", Utils.concatPaths(config, "ios_aws_devicefarm_testspec.txt"), true);
    }

    public void testScheduleRunCommandsFillEveryPlaceholder() throws Exception {
        // Each $ placeholder takes its configured or passed value: $projectARN becomes
        // arn:project, $sahiAppARN becomes arn:app, $devicePoolARN becomes pool, $testName becomes
        // androidTest and $testSpecARN becomes spec.
        assertEquals("aws schedule-run arn:project arn:app pool androidTest spec arn:apptest arn:main",
                AWSDeviceFarmUtils.getScheduleRunCommand("pool", "spec"));
        assertEquals("aws schedule-run arn:iproject pool iosTest spec arn:iapptest arn:imain",
                AWSDeviceFarmUtils.getScheduleRunCommandIOS("pool", "spec"));
        assertEquals("aws create-upload arn:project spec.yml", AWSDeviceFarmUtils.getTestSpecCreateUploadCommand("spec.yml"));
        assertEquals(120, AWSDeviceFarmUtils.getMaxDeviceLoadTimeIOS());
        assertTrue(AWSDeviceFarmUtils.isAWSDeviceFarmEnabled());
    }

    public void testBlankTestSpecArnIsReported() {
        try {
            AWSDeviceFarmUtils.getScheduleRunCommand("pool", " ");
            // fail() throws AssertionFailedError, an Error, so the Exception catch below cannot
            // swallow it.
            fail();
        } catch (Exception e) {
            assertEquals("Test specification ARN is not specified.", e.getMessage());
        }
    }

    public void testUpdateTestSpecFillsHostPortAndKey() throws Exception {
        File spec = File.createTempFile("spec", ".yml");
        AWSDeviceFarmUtils.updateTestSpec("device1", spec.getPath());
        assertEquals("host=ec2-host.example port=9123 key=device1", Utils.readFileAsString(spec));
        // This writes to the same temp file, so the assertion below sees only the iOS template's
        // output.
        AWSDeviceFarmUtils.updateTestSpecIOS("device2", spec.getPath());
        assertEquals("host=ec2-host.example port=9123 key=device2 tests=10", Utils.readFileAsString(spec));
    }

    public void testParseJSON() {
        Map<?, ?> upload = (Map<?, ?>) ((Map<?, ?>) AWSDeviceFarmUtils.parseJSON("{\"upload\":{\"arn\":\"arn:u\",\"status\":\"SUCCEEDED\"}}")).get("upload");
        assertEquals("arn:u", upload.get("arn"));
        assertEquals("SUCCEEDED", upload.get("status"));
        // Malformed JSON must yield null rather than throw.
        assertNull(AWSDeviceFarmUtils.parseJSON("{broken"));
    }
}
