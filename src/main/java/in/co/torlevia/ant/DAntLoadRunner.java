/*
 * Ant task that runs a distributed load run. Ant fills the inherited suiteInfo through the
 * attribute setters and nested node elements, then execute passes it to DLoadRunner and turns any
 * status other than SUCCESS into a failure property and, when asked, a build failure.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DLoadRunner;
import in.co.torlevia.distributed.DNode;

import net.sf.torlevia.ant.RunSahiTask;

import org.apache.tools.ant.BuildException;

public class DAntLoadRunner extends RunSahiTask {
    
    @Override
    public void execute() throws BuildException {
        setEmailProp();
        // Logs info goes into suiteInfo before DLoadRunner is built from it.
        suiteInfo.setLogsInfo(getLogsInfo());
        DLoadRunner dLoadRunner = new DLoadRunner(suiteInfo);
        String status = dLoadRunner.execute();
        // Only the exact string SUCCESS counts as success; any other status text becomes the
        // BuildException message.
        if (!"SUCCESS".equals(status)) {
            if (failureProperty != null) getProject().setProperty(failureProperty, "true");
            if ("true".equalsIgnoreCase(haltOnFailure)) throw new BuildException(status);
        }
    }

    public void setSubject(String subject) {
        // The subject attribute is stored as the suite path.
        suiteInfo.setSuitePath(subject);
    }
    
    public void setSubjectNode(String subjectNode) {
        suiteInfo.setSubjectNode(subjectNode);
    }
    
    public void setSubjectRepeatCount(String count) {
        suiteInfo.setSubjectRepeatCount(count);
    }
    
    /**
     * Ant calls this once for each nested node element after configuring it; the int port is
     * passed on as a string.
     */
    public void addConfiguredNode(DNode node) {
        suiteInfo.addNode(node.getHost(), "" + node.getPort());
    }
    
    public void setNoise(String noise) {
        suiteInfo.noiseInfo().setNoisePath(noise);
    }
    
    public void setNoiseBrowserType(String noiseBrowserType) {
        suiteInfo.noiseInfo().setNoiseBrowserType(noiseBrowserType);
    }

    public void setMin(String min) {
        suiteInfo.noiseInfo().setMin(min);
    }

    public void setMax(String max) {
        suiteInfo.noiseInfo().setMax(max);
    }

    public void setIncrementBy(String incrementBy) {
        suiteInfo.noiseInfo().setIncrementBy(incrementBy);
    }

    public void setInterval(String interval) {
        suiteInfo.noiseInfo().setInterval(interval);
    }
}
