/*
 * Ant task for a distributed suite run. Setters and nested node elements fill suiteInfo, execute
 * runs it through DSahiRunner, and afterwards the suite report id is exported as an Ant property.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DSahiRunner;

import net.sf.torlevia.ant.RunSahiTask;

import org.apache.tools.ant.BuildException;

public class DAntRunner extends RunSahiTask {
    
    @Override
    public void execute() throws BuildException {
        setEmailProp();
        suiteInfo.setLogsInfo(getLogsInfo());
        // Retry settings go into suiteInfo before the runner is built from it.
        setRetryInfo();
        DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
        String status = dSahiRunner.execute();
        if (!"SUCCESS".equals(status)) {
            if (failureProperty != null) getProject().setProperty(failureProperty, "true");
            if ("true".equalsIgnoreCase(haltOnFailure)) throw new BuildException(status);
        }
        // This line is reached only when haltOnFailure did not throw, so the id is also exported
        // after a failed run that does not halt the build.
        getProject().setProperty("firstRunSuiteReportId", suiteInfo.suiteReportId());
    }

    @Override
    public void setBrowserType(String browserType) {
        suiteInfo.setBrowserType(browserType);
    }
    
    public void setNodes(String nodes) {
        suiteInfo.addNodes(nodes);
    }

    public void setCommonNode(String commonNode) {
        suiteInfo.setCommonNode(commonNode);
    }

    public void addConfiguredNode(DNode node) {
        suiteInfo.addNode(node.getHost(), "" + node.getPort());
    }

    public void setIsSyncConfig(String value) {
        suiteInfo.setIsSyncConfig(value);
    }
}
