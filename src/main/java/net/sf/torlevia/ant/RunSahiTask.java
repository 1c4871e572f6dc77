package net.sf.torlevia.ant;

import in.co.torlevia.distributed.SuiteInfo;


import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.Task;

/**
 * Base of the Ant tasks that run a suite through the master server. Each attribute goes into
 * suiteInfo through the SuiteInfoBase setter of its name; email, report and retry attributes are
 * kept here until setEmailProp, getLogsInfo and setRetryInfo hand them on.
 */
public abstract class RunSahiTask extends Task {
    protected SuiteInfo suiteInfo = new SuiteInfo();
    protected String failureProperty;
    protected String haltOnFailure;
    private String emailProperties;
    private String reportFormats = "html";
    private String abortedRetryCount = "0";
    private String failureRetryCount = "0";

    public void setHost(String host) {
        suiteInfo.setHost(host);
    }

    public void setPort(String port) {
        suiteInfo.setPort(port);
    }

    public void setSuitePath(String suitePath) {
        suiteInfo.setSuitePath(suitePath);
    }

    public void setBaseURL(String baseURL) {
        suiteInfo.setBaseURL(baseURL);
    }

    public void setBrowserType(String browserType) {
        suiteInfo.setBrowserType(browserType);
    }

    public void setThreads(String threads) {
        suiteInfo.setThreads(threads);
    }

    public void setTags(String tags) {
        suiteInfo.setTags(tags);
    }

    public void setFailureProperty(String failureProperty) {
        this.failureProperty = failureProperty;
    }

    public void setHaltOnFailure(String haltOnFailure) {
        this.haltOnFailure = haltOnFailure;
    }

    public void setIsSendEmailS(String sendEmail) {
        suiteInfo.setIsSendEmailS(sendEmail);
    }

    public void setEmailTrigger(String emailTrigger) {
        suiteInfo.setEmailTrigger(emailTrigger);
    }

    public void setEmailPasswordHidden(String emailPasswordHidden) {
        suiteInfo.setEmailPasswordHidden(emailPasswordHidden);
    }

    /**
     * The path of a properties file with the mail settings (mail.host, mail.password, ...).
     */
    public void setEmailProperties(String emailProperties) {
        this.emailProperties = emailProperties;
        suiteInfo.setEmailProperties(emailProperties);
    }

    /**
     * Comma-separated report formats, such as "html,junit".
     */
    public void setReportFormats(String reportFormats) {
        this.reportFormats = reportFormats;
    }

    public void setAbortedRetryCount(String abortedRetryCount) {
        this.abortedRetryCount = abortedRetryCount;
    }

    public void setFailureRetryCount(String failureRetryCount) {
        this.failureRetryCount = failureRetryCount;
    }

    /**
     * Hands the mail settings file's text on as emailProp.
     */
    protected void setEmailProp() {
        if (!Utils.isBlankOrNull(emailProperties)) {
            suiteInfo.setEmailProp(Utils.readFileAsString(getProject().resolveFile(emailProperties)));
        }
    }

    protected String getLogsInfo() {
        return reportFormats;
    }

    protected void setRetryInfo() {
        suiteInfo.setAbortedRetryCount(abortedRetryCount);
        suiteInfo.setFailureRetryCount(failureRetryCount);
    }
}
