/*
 * Holds one step-level report entry for a script run (message, result type, debug text, failure
 * text, step id, screenshot path) and writes it as a row of STEPREPORTS through the shared
 * ReportDB. Each entry is stamped with the current time when built, and TestSummary in this
 * package reads its fields directly to update running counts. persist needs the script's report id
 * and the suite's path settings, so it is called once the script and suite records exist.
 */
package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.util.Date;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class TestResult {

	private static final Logger logger = Logger.getLogger(TestResult.class.getName());
	String message = null;
	String debugInfo = null;
	String failureMsg = null;
	ResultType type = null;
	Date time;
	int stepId = -1;
	String lastImageFilePath="";
	Date timeGrouperStart = null;
	private static ReportDB reportDB = ReportDB.getInstance();

	/**
	 * Leaves lastImageFilePath as the empty string, so persist writes an empty SCREENSHOT value
	 * rather than null.
	 */
	public TestResult(String message, ResultType type, String debugInfo, String failureMsg, int stepId) {
		this.message = message;
		this.type = type;
		this.debugInfo = debugInfo;
		this.failureMsg = failureMsg;
		this.time = getTimeStamp();
		this.stepId = stepId;
	}

	public TestResult(String message, ResultType type, String debugInfo, String failureMsg, int stepId, String lastImageFilePath) {
		this.message = message;
		this.type = type;
		this.debugInfo = debugInfo;
		this.failureMsg = failureMsg;
		this.time = getTimeStamp();
		this.stepId = stepId;
		this.lastImageFilePath = lastImageFilePath;
	}

	/**
	 * Callers are serialized on the class lock and each one pauses a millisecond before reading
	 * the clock, so entries built one after another get distinct, rising times. An interrupt
	 * during the pause is ignored and a time is still returned.
	 */
	public static synchronized Date getTimeStamp() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {			
		}
		return new Date();
	}

	public void setTimeStamp(Date date) {
		this.time = date;
	}

	public void setGrouperStartTimeStamp(Date date) {
		this.timeGrouperStart = date;
	}

	public Date getGrouperStartTimeStamp() {
		return timeGrouperStart;
	}

	/**
	 * Builds one INSERT from the entry's fields and hands it to ReportDB with the script info for
	 * execution and logging. The debugInfo field itself is left unchanged, but message may be
	 * rewritten in place.
	 */
	public void persist(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		String debugInfoWithOrigPath = debugInfo;
		String copiedScriptsPath = suiteInfo.get("copiedScriptsPath");
		String debugScriptsPath = suiteInfo.debugScriptsPath();
		// Paths are mapped only when all three values exist; for example, with copied path
		// "/tmp/c" and debug path "/src", "/tmp/c/a.js" is stored as "/src/a.js".
		if (copiedScriptsPath!=null && debugScriptsPath !=null && debugInfoWithOrigPath !=null) {
			debugInfoWithOrigPath = debugInfoWithOrigPath.replace(copiedScriptsPath, debugScriptsPath);
		}
		// Only for PostgreSQL is the message passed through the NUL-character filter, and the
		// filtered text replaces the field.
		if(Configuration.getDBType().equals("postgresql")){
			message = Utils.filterNulCharacter(message);
		}
		String sql = "insert into STEPREPORTS (STEPMESSAGE, DEBUGINFORMATION, MESSAGETYPE, MESSAGETIMESTAMP, SCRIPTREPORTID, FAILUREMESSAGE, SCREENSHOT, STEPID) values (";
		// Escaping happens before truncation, so the character limit counts the escaped text, and
		// the failure text has its marker removed first.
		sql += SQLUtils.sqlString(Utils.limitString(Utils.escapeHTML(message), Configuration.getSahiDbLogCharactersLimit())) + ", " +SQLUtils.sqlString(debugInfoWithOrigPath) + ", " + SQLUtils.sqlString(type.toString()) + ", " + SQLUtils.sqlStringFormat(time, Configuration.isOracle()) + ", " +
				SQLUtils.sqlString(scriptInfo.getScriptReportId()) + ", "+SQLUtils.sqlString(Utils.limitString(Utils.escapeHTML(removeAlreadyLoggedMarker(failureMsg)), Configuration.getSahiDbLogCharactersLimit())) + ", "+
		SQLUtils.sqlString(lastImageFilePath) + ", " + stepId+")";					
		reportDB.executeAndLogSQL(sql, scriptInfo);

	}

	/**
	 * Null passes through unchanged; otherwise every occurrence of the marker is deleted.
	 */
	private String removeAlreadyLoggedMarker(String msg) {
		if(msg == null)
			return msg;
		return msg.replace("ALREADY_LOGGED", "");
	}
}
