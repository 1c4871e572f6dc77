/*
 * Purges suite reports older than a given number of days from the report database, along with
 * their screenshot files and code-coverage data files. main initializes Configuration from the
 * first two arguments and reads "-duration=N" from the third. deleteSuiteOfInterval then selects
 * the IDs of suites started on or before now minus N days. deleteListedSuites and
 * recursivelyDeleteSubSuites call each other. Each batch of IDs is removed from the report tables,
 * then the child suites of that batch become the next batch, until a level has no children. One
 * StringBuilder of quoted IDs is cleared and refilled for each level.
 */
package in.co.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class DeleteDBSuite {

	/**
	 * One ReportDB instance, fetched when the class loads, is shared by every method.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	public static void main(String[] args) {
		try {
			String dateStart = null;
            String dateEnd = null;
            String delDur = null;

            DeleteDBSuite deleteDBSuite = new DeleteDBSuite();
			// Three arguments are needed: the base path, the userdata directory and the duration
			// option.
			if (args.length < 3) {
				deleteDBSuite.printErrorMessage();
				return;
			}
			deleteDBSuite.initConfiguration(args[0], args[1]);
			// "-duration=7" splits into "-duration" and "7"; any other shape leaves delDur null,
			// which deleteSuiteOfInterval treats as a usage error.
			String[] durationArg = args[2].split("=");
			if (durationArg[0].equals("-duration") && durationArg.length > 1) {
				delDur = durationArg[1];
			}
			// Both dates are passed as null; dateStart is computed inside from the duration.
			deleteDBSuite.deleteSuiteOfInterval(dateStart, dateEnd, delDur);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for Initial configs
	 */
	public void initConfiguration(String basePath, String userdataDir) {
		// Must run before any Configuration getter used later, such as isOracle, getImagesDir and
		// getCodeCoverageDir.
		Configuration.init(basePath, userdataDir);
	}

	/**
	 * This function deletes suites, scripts, testcase, steps of the specified
	 * timeinterval in the sahi dashboard.
	 */
	public void deleteSuiteOfInterval(String dateStart, String dateEnd,
			String delDur) throws Exception {

		String sql = "";
		long numDelRows = 0L;
		List<String> suiteReportIdsList = new ArrayList<String>();
		StringBuilder suiteReportIds = new StringBuilder();
		boolean isStart = true;

		if (delDur != null && !delDur.isEmpty()) {
			// A non-numeric value throws NumberFormatException, which main catches and prints;
			// zero makes the cutoff the current moment.
			int days = Integer.parseInt(delDur);
			if (days < 0) {
				printErrorMessageNegDur();
				return;
			}
			Calendar cal = Calendar.getInstance();
			// For a duration of 30 the cutoff is 30 days before now, and suites whose STARTTIME is
			// at or before it are selected.
			cal.add(Calendar.DATE, -days);
			dateStart = SQLUtils.sqlStringFormat(cal.getTime(), Configuration.isOracle());
			sql = "SELECT SUITEREPORTS.SUITEREPORTID AS SUITEID FROM SUITEREPORTS WHERE SUITEREPORTS.STARTTIME <= "
					+ dateStart;
		} else {
			printErrorMessage();
			return;
		}
		try {
			suiteReportIdsList = reportDB.selectAs1DList(sql);
			// The first element of the result is the column header, so removing it leaves only
			// suite IDs.
			suiteReportIdsList.remove(0);

			if (suiteReportIdsList.size() > 0) {
				for (String sSuiteId : suiteReportIdsList) {
					if (isStart)
						isStart = false;
					else
						suiteReportIds.append(",");
					// Builds a quoted, comma-separated list such as 'a','b' for the IN clauses.
					suiteReportIds.append("'" + sSuiteId + "'");
				}
				numDelRows = deleteListedSuites(suiteReportIds,
						suiteReportIdsList, numDelRows);
			}
			// Printed even when no suite matched the cutoff.
			System.out.println("Suite reports are deleted for specified duration.");
		} catch (SQLException e) {
			System.out
					.println("--------------------------WARNING START--------------------------");
			System.out.println("   " + e.getMessage());
			System.out
					.println("   Make Sure that Sahi is not running before deleting reports.");
			System.out
					.println("---------------------------WARNING END---------------------------");
		}

	}

	private long deleteListedSuites(StringBuilder suiteReportIds,
			List<String> suiteReportIdsList, long numDelRows) throws Exception {
		
		if(suiteReportIdsList.size() == 0){ // Additional Check if size is 0, return from list
			return 0;
		}
		
		// Kept as text and embedded as a subquery, so it runs inside each statement that uses it.
		String sql = "select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")";
		
		//For Screenshot Deletion start
		ArrayList<String> screenShotList =  reportDB.selectAs1DList("SELECT SCREENSHOT FROM STEPREPORTS WHERE SCRIPTREPORTID in (" + sql +")");
		// Screenshot names are read before the STEPREPORTS delete below, because afterwards the
		// rows naming them are gone.
		String imagesDir = Configuration.getImagesDir();
		File folder = new File(imagesDir);
		File[] listOfFiles = folder.listFiles(); 
		
		// listFiles returns null when the images path is missing or is not a directory.
		if (listOfFiles != null) {
			for (File file : listOfFiles) {
			    if (file.isFile()) {
			        String fileName = file.getName();
			        if(screenShotList.contains(fileName)){
			        	file.delete();
			        }
			    }
			}
		}
		//For Screenshot Deletion end
		
		numDelRows += suiteReportIdsList.size();
		// Step rows go first, because their subquery reads script IDs from SCRIPTREPORTS, which is
		// emptied next.
		reportDB.executeSQL("delete from STEPREPORTS where SCRIPTREPORTID in ("
				+ sql + ")");
		reportDB.executeSQL("delete from SCRIPTREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")");

		reportDB.executeSQL("delete from TESTCASEREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")");

		reportDB.executeSQL("delete from NODEREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")");

		reportDB.executeSQL("delete from SUITEREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")");
	
		reportDB.executeSQL("delete from HARREQUESTRESPONSE where SUITEREPORTID in ("
				+ suiteReportIds + ")");
		
		reportDB.executeSQL("delete from CODECOVERAGEREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")");
		
		reportDB.executeSQL("delete from CSVREPORTS where SUITEREPORTID in ("
				+ suiteReportIds + ")");
		
		// Removes the coverage files of this batch before moving on to its child suites.
		deleteCodeCoverageData(suiteReportIdsList);
		if (suiteReportIdsList.size() > 0) {
			recursivelyDeleteSubSuites(suiteReportIds, numDelRows);
		}

		return numDelRows;
	}

	private long recursivelyDeleteSubSuites(StringBuilder suiteReportIds,
			long numDelRows) throws Exception {
		List<String> childSuites = reportDB
				.selectAs1DList("SELECT DISTINCT(SUITEREPORTID) FROM SUITEREPORTS WHERE PARENTSUITEID in ("
						+ suiteReportIds + ")");
		// The child IDs are read while the parent rows still exist.
		childSuites.remove(0); // delete the header element
		
        reportDB.executeSQL("delete from SUITEREPORTS where SUITEREPORTID in ("
                + suiteReportIds + ")");
		
		if (childSuites.size() == 0) {
			return 0;
		}
		// Clears the caller's buffer and refills it with the child IDs, which become the next
		// batch.
		suiteReportIds.setLength(0);
		boolean isStart = true;
		for (String suiteId : childSuites) {
			if (isStart)
				isStart = false;
			else
				suiteReportIds.append(",");
			suiteReportIds.append("'" + suiteId + "'");

		}
		// The mutual recursion ends when a level has no child suites.
		return deleteListedSuites(suiteReportIds, childSuites, numDelRows);
	}

	private void deleteCodeCoverageData(List<String> suiteReportIdsList) {
		File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(), "data"));
		if (!ccDir.exists()) return;


		for (final String suiteReportId : suiteReportIdsList) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Matches files whose names begin with the suite ID.
					return name.startsWith(suiteReportId);
				}
			};


			File[] list = ccDir.listFiles(filter);
			for (File file :list) {
				file.delete();
			}
		}
	}

	private void printErrorMessage() {
		System.err
		.println("Too few arguments. Usage: delete_report.bat \"-duration=<duration_in_number_of_days>\"");
	}

	private void printErrorMessageNegDur() {
		System.err
		.println("Number of days (duration) should be greater than or equal to 0.");
	}

}
