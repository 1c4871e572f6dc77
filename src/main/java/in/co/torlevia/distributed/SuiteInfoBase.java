/*
 * Holds a suite run's settings as named text values in the map inherited from InfoBase, with one
 * setter and one getter per setting. Each setter writes its argument under a fixed string key, and
 * the matching getter reads that same key back, so each pair shares state only through that key.
 * No value is parsed, checked or converted here: hosts, ports, counts, flags and paths all stay
 * strings, and callers do any conversion. Setters can be called in any order, and a getter for a
 * key that was never set returns whatever the inherited map gives for an absent key.
 */
package in.co.torlevia.distributed;

public class SuiteInfoBase extends InfoBase{

	/**
	 * Host and port are stored as separate keys, and the port stays text. A non-numeric port is
	 * accepted here and only fails later, where a caller converts it.
	 */
	public void setHost(String host) {
		map.put("host", host);
	}

	public String host() {
		return map.get("host");
	}

	public void setPort(String port) {
		map.put("port", port);
	}

	public String port() {
		return map.get("port");
	}

	/**
	 * subjectNode, commonNode and nodes are three distinct keys, so setting one never changes the
	 * others.
	 */
	public void setSubjectNode(String name) {
		map.put("subjectNode", name);
	}

	public String subjectNode() {
		return map.get("subjectNode");
	}

	public void setSuiteId(String suiteId) {
		map.put("suiteId", suiteId);
	}

	public String suiteId() {
		return map.get("suiteId");
	}

	/**
	 * suitePath, originalSuitePath, originalPath, origScriptsPath, copiedScriptsPath,
	 * debugScriptsPath, scriptsPathMaster and scriptsPathInitiator are eight separate keys. Each
	 * getter returns only what its own setter stored, so updating one path leaves the rest
	 * unchanged.
	 */
	public void setSuitePath(String path) {
		map.put("suitePath", path);
	}
	
	public String suitePath() {
		return map.get("suitePath");
	}
	
	public void setBaseURL(String path) {
		map.put("baseURL", path);
	}
	
	public String baseURL() {
		return map.get("baseURL");
	}

	public void setBrowserType(String type) {
		map.put("browserType", type);		
	}

	public String browserType() {
		return map.get("browserType");
	}

	public void setTags(String tags) {
		map.put("tags", tags);
	}

	public String tags() {
		return map.get("tags");
	}
	
	/**
	 * The stored key is all lowercase, testcases, unlike the camel-cased method name. Code reading
	 * the map directly must use that spelling, and renaming the key here means changing the getter
	 * below as well.
	 */
	public void setTestCases(String testCases) {
		map.put("testcases", testCases);
	}

	public String testCases() {
		return map.get("testcases");
	}

	public void setCommonNode(String commonNode) {
		map.put("commonNode", commonNode);		
	}

	public String commonNode() {
		return map.get("commonNode");
	}

	public void setSuiteName(String name) {
		map.put("suiteName", name);		
	}

	public String suiteName() {
		return map.get("suiteName");
	}

	/**
	 * Flags whose names end in S, such as isLoadS, are kept as text like every other setting.
	 * Nothing here checks for a true or false form, so any string passed in comes back unchanged
	 * from the getter.
	 */
	public void setIsLoadS(String isLoad) {
		map.put("isLoadS", isLoad);		
	}

	public String isLoadS() {
		return map.get("isLoadS");
	}

	public void setBrowserPath(String browserPath) {
		map.put("browserPath", browserPath);		
	}

	public String browserPath() {
		return map.get("browserPath");
	}

	public void setBrowserOption(String browserOption) {
		map.put("browserOption", browserOption);		
	}

	public String browserOption() {
		return map.get("browserOption");
	}

	/**
	 * The parameter name is plural, but the value is stored under the singular key
	 * browserProcessName, which is the key the getter below reads.
	 */
	public void setBrowserProcessName(String browserProcessNames) {
		map.put("browserProcessName", browserProcessNames);
	}

	public String browserProcessName() {
		return map.get("browserProcessName");
	}

	public void setIsSingleSessionS(String isSingleSession) {
		map.put("isSingleSessionS", isSingleSession);
	}

	public String isSingleSessionS() {
		return map.get("isSingleSessionS");
	}

	public void setLogsInfo(String logsInfo) {
		map.put("logsInfo", logsInfo);
	}

	public String logsInfo() {
		return map.get("logsInfo");
	}

	public void setExtraInfo(String extraInfo) {
		map.put("extraInfo", extraInfo);
	}

	public String extraInfo() {
		return map.get("extraInfo");
	}

	public void setInitJS(String initJS) {
		map.put("initJS", initJS);
	}

	public String initJS() {
		return map.get("initJS");
	}

	/**
	 * Counts such as threads, subjectRepeatCount, abortedRetryCount and failureRetryCount are
	 * stored as strings. Zero, negative or non-numeric text is accepted as is.
	 */
	public void setThreads(String threads) {
		map.put("threads", threads);
	}

	public String threads() {
		return map.get("threads");
	}

	public void setUseSystemProxyS(String useSystemProxyS) {
		map.put("useSystemProxyS", useSystemProxyS);
	}

	public String useSystemProxyS() {
		return map.get("useSystemProxyS");
	}

	public void setNodes(String nodes) {
		map.put("nodes", nodes);
	}

	public String nodes() {
		return map.get("nodes");
	}

	public void setUserDefinedId(String userDefinedId) {
		map.put("userDefinedId", userDefinedId);
	}

	public String userDefinedId() {
		return map.get("userDefinedId");
	}

	public void setFailedScriptsSuite(String failedScriptsSuite) {
		map.put("failedScriptsSuite", failedScriptsSuite);
	}

	public String failedScriptsSuite() {
		return map.get("failedScriptsSuite");
	}

	public void setLaunchInCurrentBrowserS(String launchInCurrentBrowserS) {
		map.put("launchInCurrentBrowserS", launchInCurrentBrowserS);
	}

	public String launchInCurrentBrowserS() {
		return map.get("launchInCurrentBrowserS");
	}

	public void setIsSendEmailS(String isSendEmailS) {
		map.put("isSendEmailS", isSendEmailS);
	}

	public String isSendEmailS() {
		return map.get("isSendEmailS");
	}

	public void setIsSendEmailForSubSuiteS(String isSendEmailForSubSuiteS) {
		map.put("isSendEmailForSubSuiteS", isSendEmailForSubSuiteS);
	}

	public String isSendEmailForSubSuiteS() {
		return map.get("isSendEmailForSubSuiteS");
	}

	public void setOriginalSuitePath(String originalSuitePath) {
		map.put("originalSuitePath", originalSuitePath);
	}

	public String originalSuitePath() {
		return map.get("originalSuitePath");
	}

	public void setEmailTrigger(String emailTrigger) {
		map.put("emailTrigger", emailTrigger);
	}
	
	public String emailTrigger() {
		return map.get("emailTrigger");
	}

	/**
	 * emailProperties and emailProp are two independent keys, so writing one does not fill the
	 * other.
	 */
	public void setEmailProperties(String emailProperties) {
		map.put("emailProperties", emailProperties);
		
	}
	
	public String emailProperties() {
		return map.get("emailProperties");
	}

	public void setEmailProp(String emailProp) {
		map.put("emailProp", emailProp);
		
	}
	
	public String emailProp() {
		return map.get("emailProp");
	}

	/**
	 * The value is kept as plain text under emailPasswordHidden and handled exactly like the other
	 * settings, with nothing beyond the put.
	 */
	public void setEmailPasswordHidden(String emailPasswordHidden) {
		map.put("emailPasswordHidden", emailPasswordHidden);
		
	}
	
	public String emailPasswordHidden() {
		return map.get("emailPasswordHidden");
	}

	public void setOrigScriptsPath(String origScriptsPath) {
		map.put("origScriptsPath", origScriptsPath);
	}
	
	public String origScriptsPath() {
		return map.get("origScriptsPath");
	}

	public void setCopiedScriptsPath(String copiedScriptsPath) {
		map.put("copiedScriptsPath", copiedScriptsPath);
	}

	public String copiedScriptsPath() {
		return map.get("copiedScriptsPath");
	}
	
	public void setIgnorePattern(String ignorePattern) {
		map.put("ignorePattern", ignorePattern);
	}

	public String ignorePattern() {
		return map.get("ignorePattern");
	}

	public void setBrowserManageProcessS(String browserManageProcessS) {
		map.put("browserManageProcessS", browserManageProcessS);
	}

	public String browserManageProcessS() {
		return map.get("browserManageProcessS");
	}


	public void setRunId(String runId) {
		map.put("runId", runId);
	}

	public String runId() {
		return map.get("runId");
	}


	public void setSubjectRepeatCount(String subjectRepeatCount) {
		map.put("subjectRepeatCount", subjectRepeatCount);
	}

	public String subjectRepeatCount() {
		return map.get("subjectRepeatCount");
	}

	public void setIsDifferentMasterS(String isDifferentMasterS) {
		map.put("isDifferentMasterS", isDifferentMasterS);
	}

	public String isDifferentMasterS() {
		return map.get("isDifferentMasterS");
	}

	public void setSendEmailPeriodicallyS(String sendEmailPeriodicallyS) {
		map.put("sendEmailPeriodicallyS", sendEmailPeriodicallyS);
	}

	public String sendEmailPeriodicallyS() {
		return map.get("sendEmailPeriodicallyS");
	}

	/**
	 * The periodic-email time has its own key, separate from the sendEmailPeriodicallyS flag
	 * above. The two are not linked here, so setting a time does not set the flag.
	 */
	public void setSendEmailPeriodicallyTime(String emailTime) {
		map.put("sendEmailPeriodicallyTime", emailTime);
	}
	
	public String sendEmailPeriodicallyTime() {
		return map.get("sendEmailPeriodicallyTime");
	}

	public void setIsNonDistributedRunS(String isNonDistributedRunS) {
		map.put("isNonDistributedRunS", isNonDistributedRunS);
	}

	public String isNonDistributedRunS() {
		return map.get("isNonDistributedRunS");
	}

	public void setSingleSessionChildSessionId(String sessionId) {
		map.put("singleSessionChildSessionId", sessionId);
		
	}
	
	public String singleSessionChildSessionId() {
		return map.get("singleSessionChildSessionId");
	}

	public void setFailedSuiteName(String failedSuiteName) {
		map.put("failedSuiteName", failedSuiteName);
	}

	public String failedSuiteName() {
		return map.get("failedSuiteName");
	}

	public void setDebugScriptsPath(String debugPath) {
		map.put("debugScriptsPath", debugPath);
	}
	
	public String debugScriptsPath() {
		return map.get("debugScriptsPath");
	}

	public void setScriptsPathMaster(String scriptPath) {
		map.put("scriptsPathMaster", scriptPath);
	}
	
	public String scriptsPathMaster() {
		return map.get("scriptsPathMaster");
	}

	public void setScriptsPathInitiator(String scriptPath) {
		map.put("scriptsPathInitiator", scriptPath);
	}
	
	public String scriptsPathInitiator() {
		return map.get("scriptsPathInitiator");
	}

	public void setAndroidDevice(String android) {
		map.put("androidDevice", android);		
	}

	public String androidDevice() {
		return map.get("androidDevice");
	}

	public void setIOSDevice(String iOS) {
		map.put("iOSDevice", iOS);		
	}

	public String iOSDevice() {
		return map.get("iOSDevice");
	}
	
	public void setStartWith(String startWith) {
		map.put("startWith", startWith);		
	}

	public String startWith() {
		return map.get("startWith");
	}

	public void setSuiteArgs(String suiteArgs) {
		map.put("suiteArgs", suiteArgs);
	}
	
	public String suiteArgs() {
		return map.get("suiteArgs");
	}

	public void setSuiteParent(String suiteParent) {
		map.put("suiteParent", suiteParent);
	}
	
	public String suiteParent() {
		return map.get("suiteParent");
	}

	public void setShowPeriodicSummary(String showPeriodicSummary) {
		map.put("showPeriodicSummary", showPeriodicSummary);
	}
	
	public String showPeriodicSummary() {
		return map.get("showPeriodicSummary");
	}
	
	/**
	 * The stored key is jsCodeCoverage rather than a name matching the method, so code reading the
	 * map directly must use jsCodeCoverage.
	 */
	public void setIsJSCodeCoverageEnabled(String enabled) {
		map.put("jsCodeCoverage", enabled);
	}
	
	public String isJSCodeCoverageEnabled() {
		return map.get("jsCodeCoverage");
	}

	public void setJavaDirPath(String javaDirPath) {
		map.put("javaDirPath", javaDirPath);
	}
	
	public String javaDirPath() {
		return map.get("javaDirPath");
	}

	public void setAbortedRetryCount(String abortedRetryCount) {
		map.put("abortedRetryCount", abortedRetryCount);
	}
	
	public String abortedRetryCount() {
		return map.get("abortedRetryCount");
	}

	public void setFailureRetryCount(String failureRetryCount) {
		map.put("failureRetryCount", failureRetryCount);
	}
	
	public String failureRetryCount() {
		return map.get("failureRetryCount");
	}

	public void setOriginalPath(String originalPath) {
		map.put("originalPath", originalPath);
	}
	
	public String originalPath() {
		return map.get("originalPath");
	}

	/**
	 * The retried and first-run report ids are separate keys, and neither setter copies its value
	 * into the other.
	 */
	public void setRetriedSuiteReportId(String retriedSuiteReportId) {
		map.put("retriedSuiteReportId", retriedSuiteReportId);
	}
	
	public String retriedSuiteReportId() {
		return map.get("retriedSuiteReportId");
	}

	public void setFirstRunSuiteReportId(String firstRunSuiteReportId) {
		map.put("firstRunSuiteReportId", firstRunSuiteReportId);
	}
	
	public String firstRunSuiteReportId() {
		return map.get("firstRunSuiteReportId");
	}

	public void setIsAvoidSkipping(String isAvoidSkipping) {
		map.put("isAvoidSkipping", isAvoidSkipping);
	}
	
	public String isAvoidSkipping() {
		return map.get("isAvoidSkipping");
	}

	public void setIsSyncConfig(String isSyncConfig) {
		map.put("isSyncConfig", isSyncConfig);
	}
	
	public String isSyncConfig() {
		return map.get("isSyncConfig");
	}	
	/**
	 * The key keeps the is prefix, isAutohealEnabled, while the getter below drops it from its
	 * name. Both methods still use the same key.
	 */
	public void setAutohealEnabled(String isAutohealEnabled) {
		map.put("isAutohealEnabled", isAutohealEnabled);
	}
	
	public String autohealEnabled() {
		return map.get("isAutohealEnabled");
	}

	/**
	 * The timeout is stored as text with no unit or range applied here; any parsing happens where
	 * it is read.
	 */
	public void setSuiteTimeOut(String suiteTimeOut) {
		map.put("suiteTimeOut", suiteTimeOut);
	}
	
	public String suiteTimeOut() {
		return map.get("suiteTimeOut");
	}
}
