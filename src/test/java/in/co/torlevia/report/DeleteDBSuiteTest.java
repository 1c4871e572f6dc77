/*
 * Tests the DeleteDBSuite command-line tool on a fresh install's report database. setUp seeds
 * three suites: OLD, started ten days ago; OLDCHILD, started today with OLD as its parent; and
 * NEW, started today. Each suite has a script, a step whose screenshot exists in the images
 * folder, a code-coverage data file and one row in each of five further per-suite tables. run
 * calls main with stdout and stderr captured into the out and err buffers, which collect every run
 * in a test. With -duration=7 OLD and its child go with all their rows and files, while bad
 * arguments delete nothing.
 */
package in.co.torlevia.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import in.co.torlevia.datastore.ReportDB;
import junit.framework.TestCase;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.config.TestInstall;
import net.sf.torlevia.util.Utils;

public class DeleteDBSuiteTest extends TestCase {
    private File base;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Override
    protected void setUp() throws Exception {
        base = TestInstall.create();
        // Opens the report database through ReportDB before the raw JDBC inserts below write to
        // it.
        ReportDB.getInstance().executeSQL("SELECT 1");
        long now = System.currentTimeMillis();
        // Ten days is 864,000,000 ms, beyond the seven-day duration used in the delete test, while
        // today is within it.
        Timestamp old = new Timestamp(now - 10L * 24 * 3600 * 1000);
        Timestamp today = new Timestamp(now);
        try (Connection c = DriverManager.getConnection(Configuration.getDBUrl(), Configuration.getDBUser(), Configuration.getDBPassword())) {
            insert(c, "SUITEREPORTS (SUITEREPORTID, STARTTIME, PARENTSUITEID)", "OLD", old, null);
            // OLDCHILD starts today yet is expected to go with OLD, so deletion follows the parent
            // link, not only the start time.
            insert(c, "SUITEREPORTS (SUITEREPORTID, STARTTIME, PARENTSUITEID)", "OLDCHILD", today, "OLD");
            insert(c, "SUITEREPORTS (SUITEREPORTID, STARTTIME, PARENTSUITEID)", "NEW", today, null);
            insert(c, "SCRIPTREPORTS (SCRIPTREPORTID, SUITEREPORTID)", "S_OLD", "OLD");
            insert(c, "SCRIPTREPORTS (SCRIPTREPORTID, SUITEREPORTID)", "S_CHILD", "OLDCHILD");
            insert(c, "SCRIPTREPORTS (SCRIPTREPORTID, SUITEREPORTID)", "S_NEW", "NEW");
            insert(c, "STEPREPORTS (SCRIPTREPORTID, SCREENSHOT)", "S_OLD", "old.png");
            insert(c, "STEPREPORTS (SCRIPTREPORTID, SCREENSHOT)", "S_CHILD", "child.png");
            insert(c, "STEPREPORTS (SCRIPTREPORTID, SCREENSHOT)", "S_NEW", "new.png");
            // Each of these tables gets one row per suite with only SUITEREPORTID set.
            for (String table : new String[] {"TESTCASEREPORTS", "NODEREPORTS", "HARREQUESTRESPONSE", "CODECOVERAGEREPORTS", "CSVREPORTS"}) {
                insert(c, table + " (SUITEREPORTID)", "OLD");
                insert(c, table + " (SUITEREPORTID)", "NEW");
            }
        }
        // File names match the SCREENSHOT column, so the images folder shows whether deleting
        // steps also removed their files.
        for (String name : new String[] {"old.png", "child.png", "new.png"}) {
            Utils.writeFile("png", Utils.concatPaths(Configuration.getImagesDir(), name), true);
        }
        // Coverage files are named after the suite id, such as OLD_1.json.
        for (String name : new String[] {"OLD_1.json", "OLDCHILD_1.json", "NEW_1.json"}) {
            Utils.writeFile("{}", Utils.concatPaths(Configuration.getCodeCoverageDir(), "data", name), true);
        }
    }

    /**
     * Builds one placeholder per value, so three values give "?, ?, ?"; at least one value is
     * needed because repeat throws on a negative count. setObject binds null as SQL null, as OLD's
     * parent column.
     */
    private static void insert(Connection c, String tableAndColumns, Object... values) throws Exception {
        String marks = "?" + ", ?".repeat(values.length - 1);
        try (PreparedStatement statement = c.prepareStatement("INSERT INTO " + tableAndColumns + " VALUES (" + marks + ")")) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    /**
     * The buffers are fields, so output from several runs in one test accumulates.
     */
    private void run(String... args) {
        PrintStream stdout = System.out, stderr = System.err;
        System.setOut(new PrintStream(out));
        System.setErr(new PrintStream(err));
        try {
            DeleteDBSuite.main(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    /**
     * The list's first element is the column name, which is why the expected strings start with
     * it.
     */
    private String ids(String sql) throws Exception {
        return ReportDB.getInstance().selectAs1DList(sql).toString();
    }

    private String userdata() {
        return new File(base, "userdata").getPath();
    }

    public void testDeletesOldSuitesWithTheirRowsAndFiles() throws Exception {
        run(base.getPath(), userdata(), "-duration=7");
        assertTrue(out.toString().contains("Suite reports are deleted for specified duration."));
        assertEquals("[SUITEREPORTID, NEW]", ids("SELECT SUITEREPORTID FROM SUITEREPORTS"));
        assertEquals("[SCRIPTREPORTID, S_NEW]", ids("SELECT SCRIPTREPORTID FROM SCRIPTREPORTS"));
        assertEquals("[SCREENSHOT, new.png]", ids("SELECT SCREENSHOT FROM STEPREPORTS"));
        for (String table : new String[] {"TESTCASEREPORTS", "NODEREPORTS", "HARREQUESTRESPONSE", "CODECOVERAGEREPORTS", "CSVREPORTS"}) {
            assertEquals(table, "[SUITEREPORTID, NEW]", ids("SELECT SUITEREPORTID FROM " + table));
        }
        assertEquals("[new.png]", java.util.Arrays.toString(new File(Configuration.getImagesDir()).list()));
        assertEquals("[NEW_1.json]", java.util.Arrays.toString(new File(Configuration.getCodeCoverageDir(), "data").list()));
    }

    /**
     * A missing duration, a misnamed option and an empty value each print usage. The count splits
     * with limit -1 so that a match at the very end still counts, and a negative duration gives a
     * range error instead. After all four runs, no suite or image is gone and nothing reached
     * stdout.
     */
    public void testBadArgumentsPrintUsageAndDeleteNothing() throws Exception {
        run(base.getPath(), userdata());
        run(base.getPath(), userdata(), "-days=7");
        run(base.getPath(), userdata(), "-duration=");
        assertEquals(3, err.toString().split("Too few arguments. Usage:", -1).length - 1);
        run(base.getPath(), userdata(), "-duration=-1");
        assertTrue(err.toString().contains("Number of days (duration) should be greater than or equal to 0."));
        assertEquals("[SUITEREPORTID, NEW, OLD, OLDCHILD]", ids("SELECT SUITEREPORTID FROM SUITEREPORTS ORDER BY 1"));
        assertEquals(3, new File(Configuration.getImagesDir()).list().length);
        assertEquals("", out.toString());
    }
}
