/*
 * Builds a test script's run summary from a stream of test results and writes it to the report
 * database. incrementCounts is fed one result at a time: it counts steps, successes, failures and
 * errors, sets the outcome flags, and keeps a stack of open test case summaries that each failure
 * is attached to. When a test case ends or aborts, its summary is persisted and the matching
 * TESTCASE_START step row is rewritten to FAILURE or SUCCESS. persist() then derives the test case
 * totals and the final status() and updates the script's row.
 */
package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.torlevia.session.Status;

public class TestSummary {
	private String logFileName = null;
	private boolean addLink = false;
	private int steps = 0;
	private int failures;
	private int errors;
	private int successes;
	private boolean fail = false;
	private boolean healed;
	private boolean aborted;
	private boolean userAborted = false;
	private long timeTaken;
	private String suiteName;
	private String suiteDir;
	private java.util.List<TestCaseSummary> testCaseSummaries = new ArrayList<TestCaseSummary>();
	/**
	 * Open test cases, innermost on top; failures and aborts are recorded against the top entry
	 * only.
	 */
	private Stack<TestCaseSummary> summaryStack = new Stack<TestCaseSummary>();
	/**
	 * Step ids already counted as failures, so repeated FAILURE results for one step raise the
	 * failure count once.
	 */
	private Set<Integer> failureStepIdSet = new HashSet<Integer>();

	/**
	 * Filled in only by persist(); the matching getters return 0 until it has run.
	 */
	private int tcCount, tcPassed, tcFailed;
	private final SuiteInfo suiteInfo;
	private final ScriptInfo scriptInfo;
	private boolean markPersisted = false;
	
	private boolean isTimedOut;
	/**
	 * One database handle shared by every summary instance.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	public TestSummary(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		this.scriptInfo =  scriptInfo;
		this.suiteInfo =  suiteInfo;

	}

	public boolean addLink() {
		return addLink;
	}

	public void setAddLink(boolean addLink) {
		this.addLink = addLink;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public int getSuccesses() {
		return successes;
	}

	public void setSuccesses(int successes) {
		this.successes = successes;
	}

	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	public String getScriptName() {
		return scriptInfo.getScriptName();
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int tstep) {
		this.steps = tstep;
	}

	public void incrementFailures() {
		failures++;
	}

	public boolean hasFailed() {
		return fail;
	}

	public boolean hasAborted() {
		return aborted;
	}

	public boolean hasHealed() {
		return healed;
	}
	
	public boolean hasUserAborted() {
		return userAborted;
	}
	public void incrementErrors() {
		errors++;
	}

	public void incrementSuccesses() {
		successes++;
	}

	public void setFail(boolean fail) {
		this.fail = fail;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	
	public void setUserAborted(boolean userAborted) {
		this.userAborted = userAborted;
	}
	
	public long getTimeTaken() {
		return timeTaken;
	}

	public String getSuiteName() {
		return suiteName;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public void setSuiteName(String suiteName) {
		this.suiteName = suiteName;
	}

	public void setSuiteDir(String suiteDir) {
		this.suiteDir = suiteDir;
	}

	public String getSuiteDir() {
		return suiteDir;
	}

	public void setTestCaseSummaries(List<TestCaseSummary> tcs) {
		this.testCaseSummaries = tcs;
	}

	public List<TestCaseSummary> getTestCaseSummaries() {
		return testCaseSummaries;
	}

	/**
	 * Precedence is user abort, then timeout, then fail, then abort, then healed, then success. A
	 * failure becomes FAILURE_RETRY while the script still has failure retries pending, e.g. fail
	 * set with getFailureRetryPending() of 1; an abort becomes ABORTED_RETRY in the same way.
	 */
	public Status status() {
		Status status = userAborted ? Status.USER_ABORTED : isTimedOut ? Status.ABORTED_TIMEOUT : fail ? Status.FAILURE : (aborted ? Status.ABORTED : (healed ? Status.HEALED_SUCCESS : Status.SUCCESS));
		if (status == Status.FAILURE && this.scriptInfo.getFailureRetryPending() > 0) {
			return Status.FAILURE_RETRY;
		} else if (status == Status.ABORTED && this.scriptInfo.getAbortedRetryPending() > 0) {
			return Status.ABORTED_RETRY;
		}
		return status;
	}

	public void incrementSteps() {
		steps++;
	}

	public void incrementCounts(TestResult testResult) {
		// Structural markers, raw output and messages starting with "_log" or "_artifact" are not
		// counted as steps; every other result type is.
		if (!(ResultType.TESTCASE_START.equals(testResult.type)
				|| ResultType.TESTCASE_END.equals(testResult.type)
				|| ResultType.GROUP_START.equals(testResult.type)
				|| ResultType.GROUP_END.equals(testResult.type)
				|| ResultType.SCRIPT_START.equals(testResult.type)
				|| ResultType.SCRIPT_END.equals(testResult.type)
				|| ResultType.RAW.equals(testResult.type)
				|| testResult.message.startsWith("_log")
				|| testResult.message.startsWith("_artifact"))) {
			incrementSteps();
		}
		if (ResultType.FAILURE.equals(testResult.type)) {
			// For example, two FAILURE results with stepId 7 give a failure count of 1, but both
			// still set fail and update the current test case.
			if (!failureStepIdSet.contains(testResult.stepId)) {
				incrementFailures();
				failureStepIdSet.add(testResult.stepId);
			}
			fail = true;
			if (!summaryStack.isEmpty()) {
				TestCaseSummary testCaseSummary = summaryStack.peek();
				testCaseSummary.setFailed(true);
				testCaseSummary.setFailureMessage(testResult.failureMsg);
				// A non-empty marker means the test case's start row has not yet been rewritten;
				// clearing it afterwards makes the rewrite happen once per test case.
				if (!testCaseSummary.getMarkerTestCaseStart().isEmpty()) {
					setStepFailureMessageAsStatus(testCaseSummary.isFailed(), testCaseSummary.getMarkerTestCaseStart());
					testCaseSummary.setMarkerTestCaseStart("");
				}
			}
		} else if (ResultType.ERROR.equals(testResult.type) || ResultType.ABORTED.equals(testResult.type) || ResultType.USER_ABORTED.equals(testResult.type) || ResultType.ABORTED_TIMEOUT.equals(testResult.type)) {
			// ERROR counts as an error and marks the script failed, while the three abort kinds
			// count as failures and each set their own flag.
			if (ResultType.ERROR.equals(testResult.type)) {
				incrementErrors();
				this.fail = true;
			} else if(ResultType.USER_ABORTED.equals(testResult.type)) {
				incrementFailures();
				this.userAborted = true;
			} else if(ResultType.ABORTED_TIMEOUT.equals(testResult.type)) {
				incrementFailures();
				this.isTimedOut = true;
			} else {
				incrementFailures();
				this.aborted = true;
			}
			if (!summaryStack.isEmpty()) {
				TestCaseSummary testCaseSummary = summaryStack.peek();
				if(ResultType.USER_ABORTED.equals(testResult.type)) {
					testCaseSummary.setUserAborted(true);
				} else if(ResultType.ABORTED_TIMEOUT.equals(testResult.type)) {
					testCaseSummary.setTimedOut(true);
				} else {
					testCaseSummary.setFailed(true);
				}
				testCaseSummary.setEndTime(testResult.time);
				testCaseSummary.setFailureMessage(testResult.failureMsg);
				// The test case is persisted now but stays on the stack, so a later TESTCASE_END
				// pops it and persists it again with that end time.
				testCaseSummary.persist(scriptInfo.getScriptReportId(), suiteInfo.suiteReportId());
				if (!testCaseSummary.getMarkerTestCaseStart().isEmpty()) {
					setStepFailureMessageAsStatus(testCaseSummary.isFailed(), testCaseSummary.getMarkerTestCaseStart());
					testCaseSummary.setMarkerTestCaseStart("");
				}
			}
		} else if (ResultType.HEALED_SUCCESS.equals(testResult.type)) {
			// A healed step counts as a success and only sets the healed flag, which status()
			// reports when no failure or abort outranks it.
			this.healed = true;
			incrementSuccesses();
		} else if (ResultType.SUCCESS.equals(testResult.type)) {
			incrementSuccesses();
		} else if (ResultType.TESTCASE_START.equals(testResult.type) && !testResult.message.startsWith("[//")){
			TestCaseSummary testCaseSummary = new TestCaseSummary(scriptInfo);
			testCaseSummary.setIdAndDescription(testResult.message);
			testCaseSummary.setStartTime(testResult.time);
			testCaseSummary.setScriptName(getScriptName());
			// The start result's failureMsg becomes the marker used to find this test case's
			// TESTCASE_START row in STEPREPORTS.
			testCaseSummary.setMarkerTestCaseStart(testResult.failureMsg);
			summaryStack.push(testCaseSummary);
			testCaseSummaries.add(testCaseSummary);
		} else if (ResultType.TESTCASE_END.equals(testResult.type) && !summaryStack.isEmpty()) {	
			TestCaseSummary testCaseSummary = summaryStack.pop();
			testCaseSummary.setEndTime(testResult.time);
			testCaseSummary.persist(scriptInfo.getScriptReportId(), suiteInfo.suiteReportId());
			if (!testCaseSummary.getMarkerTestCaseStart().isEmpty()) {
				setStepFailureMessageAsStatus(testCaseSummary.isFailed(), testCaseSummary.getMarkerTestCaseStart());
				testCaseSummary.setMarkerTestCaseStart("");
			}
		}
	}

	/**
	 * Replaces the marker stored in FAILUREMESSAGE of this script's TESTCASE_START rows with
	 * FAILURE or SUCCESS, so the start row shows the test case outcome.
	 */
	private void setStepFailureMessageAsStatus(boolean fail, String testCaseStartTimeStamp) {
		String messageType = "TESTCASE_START";
		String sql = "update STEPREPORTS set FAILUREMESSAGE=" + SQLUtils.sqlString(fail ? "FAILURE" : "SUCCESS") + " where FAILUREMESSAGE=" + SQLUtils.sqlString(testCaseStartTimeStamp) + " and SCRIPTREPORTID=" 
		+ SQLUtils.sqlString(scriptInfo.getScriptReportId()) + " and MESSAGETYPE=" + SQLUtils.sqlString(messageType);
		reportDB.executeSQL(sql);		
	}

	public void persist() {
		// Counts are recomputed from scratch on each call, so calling persist() repeatedly does
		// not accumulate.
		tcCount =  testCaseSummaries.size();
		tcPassed = tcFailed = 0;
		for (int i = 0; i < tcCount; i++) {
			// A test case counts as failed if it failed, timed out or was user aborted; for
			// example summaries that are failed, user aborted and clean give tcFailed 2 and
			// tcPassed 1.
			if (testCaseSummaries.get(i).isFailed() || testCaseSummaries
					.get(i).isTimedOut()) {
				tcFailed++;
			} else if (testCaseSummaries.get(i).isUserAborted()) {
				tcFailed++;
			} else {
				tcPassed++;
			}
		}
		// Writes the step, failure and error counters, test case totals, time taken and the
		// status() value into this script's SCRIPTREPORTS row.
		String sql = "update SCRIPTREPORTS set TOTALSTEPS="+ getSteps()+", FAILURES="+ getFailures() +", ERRORS="+ getErrors() +", TCCOUNT="+ tcCount + ", TCPASSED="+ tcPassed +", TCFAILED=" + tcFailed +
				", TIMETAKEN=" + getTimeTaken()+", SCRIPTSTATUS=" + SQLUtils.sqlString(status().toString())+
				"where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptInfo.getScriptReportId());
		// The script info is passed along with the statement to the logging execute call.
		reportDB.executeAndLogSQL(sql,scriptInfo);
	}

	public int getTestCaseCount() {
		return tcCount;
	}
	public int getTestCasePassedCount() {
		return tcPassed;
	}
	public int getTestCaseFailedCount() {
		return tcFailed;
	}

	/**
	 * Set either through setTimedOut or by an ABORTED_TIMEOUT result in incrementCounts.
	 */
	public boolean isTimedOut() {
		return isTimedOut;
	}

	public void setTimedOut(boolean timedOut) {
		this.isTimedOut = timedOut;
	}

}
