/*
 * Checks three things: that command-line input is parsed into a name-to-value map, that a combined
 * browser and device parameter is split into suite info fields, and that a testcases entry is
 * moved out of the tags parameter.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;

import junit.framework.TestCase;

import net.sf.torlevia.util.Utils;

public class DSahiRunnerTest extends TestCase {
    private static final long serialVersionUID = 7012809130984188913L;

    public void testParseCLInput() throws Exception {
        final String args[] = new String[] {"-host", "localhost", "-port", "9999", "-browserType", "firefox", "-suite", "D:\\sahi\\sahi.suite", "-startURL", "http://demo.example/demo/", "-nodes", "node1.example:9999|node2.example:9999"};
        // Each -name value pair becomes a map entry under the name without its dash. Windows
        // paths, URLs and pipe-separated node lists pass through unchanged.
        HashMap<String, String> map = Utils.parseCLInput(args);
        assertEquals("localhost", map.get("host"));
        assertEquals("9999", map.get("port"));
        assertEquals("firefox", map.get("browserType"));
        assertEquals("D:\\sahi\\sahi.suite", map.get("suite"));
        assertEquals("http://demo.example/demo/", map.get("startURL"));
        assertEquals("node1.example:9999|node2.example:9999", map.get("nodes"));

        // Names not used elsewhere, such as customField, are kept as well, and values with spaces
        // or regex characters stay intact.
        final String[] args1 = new String[] {
            "-host", "localhost", "-port", "9999",
            "-browserDeviceParams", "firefox", "-suite", "drun_issue.sah",
            "-startURL", "http://demo.example/demo/",
            "-nodes", "localhost:9999", "-scriptsPathMaster", "scripts/",
            "-ignorePattern", ".*(svn|copied).*",
            "-customField", "custom Value", "-userDefinedId", "Some Id", "-tags", "all"
        };
        HashMap<String, String> map1 = Utils.parseCLInput(args1);
        assertEquals("localhost", map1.get("host"));
        assertEquals("9999", map1.get("port"));
        assertEquals("firefox", map1.get("browserDeviceParams"));
        assertEquals("drun_issue.sah", map1.get("suite"));
        assertEquals("http://demo.example/demo/", map1.get("startURL"));
        assertEquals("localhost:9999", map1.get("nodes"));
        assertEquals("scripts/", map1.get("scriptsPathMaster"));
        assertEquals(".*(svn|copied).*", map1.get("ignorePattern"));
        assertEquals("custom Value", map1.get("customField"));
        assertEquals("Some Id", map1.get("userDefinedId"));
        assertEquals("all", map1.get("tags"));

        final String[] args2 = new String[] {
            "-host", "localhost", "-port", "9999",
            "-browserDeviceParams", "firefox__android:TA93300WI0__ios:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;none",
            "-suite", "drun_issue.sah",
            "-startURL", "http://demo.example/demo/",
            "-nodes", "localhost:9999", "-scriptsPathMaster", "scripts/",
            "-ignorePattern", ".*(svn|copied).*",
            "-customField", "custom Value", "-userDefinedId", "Some Id",
        };
        HashMap<String, String> map2 = Utils.parseCLInput(args1);

        SuiteInfo suiteInfo = new SuiteInfo(map2);
        // The parameter is split on a double underscore. The first part is the browser and
        // android: gives the Android device. ios: gives the iOS device up to the semicolon, and
        // the text after the semicolon becomes startWith.
        DSahiRunner.setupBrowserDeviceParams("firefox__android:TA93300WI0__ios:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;none", suiteInfo);
        assertEquals("firefox", suiteInfo.browserType());
        assertEquals("TA93300WI0", suiteInfo.androidDevice());
        assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfo.iOSDevice());
        assertEquals("none", suiteInfo.startWith());

        final String[] args3 = new String[] {
                "-host", "localhost",
                "-port", "9999",
                "-browserDeviceParams", "firefox",
                "-suite", "drun_issue.sah",
                "-startURL", "http://demo.example/demo/",
                "-tags", "testcases:loginSuccess",
        };

        // Here tags holds testcases:loginSuccess rather than a list of tags.
        HashMap<String, String> map3 = Utils.parseCLInput(args3);
        assertEquals("localhost", map3.get("host"));
        assertEquals("9999", map3.get("port"));
        assertEquals("firefox", map3.get("browserDeviceParams"));
        assertEquals("drun_issue.sah", map3.get("suite"));
        assertEquals("http://demo.example/demo/", map3.get("startURL"));
        
        // The testcases: prefix moves the value into its own testcases entry and leaves tags as an
        // empty string.
        DSahiRunner.addTestCasesFromTagsParam(map3);
        assertEquals("", map3.get("tags"));
        assertEquals("loginSuccess", map3.get("testcases"));
    }
}
