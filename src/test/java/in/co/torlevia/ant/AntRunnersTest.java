/*
 * Runs the two Ant tasks defined in a generated build.xml against a shared stub master and checks
 * how they report results. setUp writes a fresh temp folder holding one script, a suite that lists
 * it, a suite that also lists a script never written, and the build file. run parses that file
 * with the port, suite and halt values and executes one target. The tests check the failure
 * property, the report id property and the BuildException thrown when haltOnFailure is true.
 */
package in.co.torlevia.ant;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;
import net.sf.torlevia.util.StubProcess;
import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntRunnersTest extends TestCase {
    private static StubProcess master;
    private File dir;

    @Override
    protected void setUp() throws Exception {
        // The stub is static and created only once, so every test and every task talks to the same
        // port.
        if (master == null) master = new StubProcess("NodeServer");
        dir = Files.createTempDirectory("antrun").toFile();
        Utils.writeFile("_navigateTo(\"/\");", new File(dir, "scripts/a.sah").getPath(), true);
        // The good suite has a comment line and a blank line around its one entry; bad.suite also
        // lists scripts/missing.sah, which is never created.
        Utils.writeFile("// login suite\n\nscripts/a.sah\n", new File(dir, "good.suite").getPath(), true);
        Utils.writeFile("scripts/a.sah\nscripts/missing.sah\n", new File(dir, "bad.suite").getPath(), true);
        Utils.writeFile(String.join("\n",
                "<project name='runs'>",
                "  <taskdef name='drun' classname='in.co.torlevia.ant.DAntRunner'/>",
                "  <taskdef name='dload' classname='in.co.torlevia.ant.DAntLoadRunner'/>",
                "  <target name='run'>",
                "    <drun host='localhost' port='${port}' suitePath='${suite}' baseURL='http://localhost/' browserType='firefox'",
                "        failureProperty='failed' haltOnFailure='${halt}'>",
                "      <node host='localhost' port='${port}'/>",
                "    </drun>",
                "  </target>",
                "  <target name='load'>",
                "    <dload host='localhost' port='${port}' subject='${suite}' subjectNode='localhost:${port}' subjectRepeatCount='3'",
                "        noise='good.suite' noiseBrowserType='chrome' min='1' max='3' incrementBy='1' interval='5'",
                "        failureProperty='failed' haltOnFailure='${halt}'>",
                "      <node host='localhost' port='${port}'/>",
                "      <node host='127.0.0.1' port='${port}'/>",
                "    </dload>",
                "  </target>",
                "</project>"), new File(dir, "build.xml").getPath(), true);
    }

    private Project run(String target, String suite, String halt) {
        Project project = new Project();
        project.init();
        project.setUserProperty("port", "" + master.port);
        project.setUserProperty("suite", new File(dir, suite).getPath());
        // These user properties fill ${port}, ${suite} and ${halt} in build.xml; suite becomes a
        // path inside the temp folder.
        project.setUserProperty("halt", halt);
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget(target);
        return project;
    }

    public void testDistributedRunSucceeds() {
        Project project = run("run", "good.suite", "true");
        assertNull(project.getProperty("failed"));
        assertTrue(project.getProperty("firstRunSuiteReportId").startsWith("report_"));
    }

    public void testFailedRunSetsFailurePropertyOrHalts() {
        // With haltOnFailure false, a failing suite only sets failed=true and still records a
        // report id. With true, the same run must throw a BuildException whose message is FAILURE.
        Project project = run("run", "bad.suite", "false");
        assertEquals("true", project.getProperty("failed"));
        assertNotNull(project.getProperty("firstRunSuiteReportId"));
        try {
            run("run", "bad.suite", "true");
            fail();
        } catch (BuildException e) {
            assertEquals("FAILURE", e.getMessage());
        }
    }

    public void testLoadRun() {
        assertNull(run("load", "scripts/a.sah", "true").getProperty("failed"));
        // Here the suite property names a single script as the load subject: the existing script
        // must leave failed unset, and the missing one must set it.
        assertEquals("true", run("load", "scripts/missing.sah", "false").getProperty("failed"));
        try {
            run("load", "bad.suite", "true");
            fail();
        } catch (BuildException e) {
            assertEquals("FAILURE", e.getMessage());
        }
    }
}
