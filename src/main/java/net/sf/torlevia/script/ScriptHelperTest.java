/*
 * Unit tests pin down the behaviour of ScriptHelper's static utilities for scenario scripts and
 * table data. These cover matching column headers, extracting include targets, glob-style file
 * lookup, inserting loadSahi rows, rewriting one keyword row inside a test case, locating and
 * extending data-drive groups, collecting resource files and parsing bracketed data-drive file
 * names. Most test methods build String[][] tables in which the first row is a header, blank rows
 * are zero-length arrays, and a row starting with a non-empty cell opens a test case or group.
 * Each method compares the helper's result against a literal expected value. Configuration is
 * initialised once, in the static block, before the path-based tests resolve test data.
 */
package net.sf.torlevia.script;

import java.util.ArrayList;

import junit.framework.TestCase;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.junit.Assert;

/**
 * Extends JUnit 3's TestCase, so every public void method named test* is run; org.junit.Assert is
 * used only for its array-comparison methods.
 */
public class ScriptHelperTest extends TestCase {
    static {
        // Runs once when the class loads, ahead of any test, because getPath and
        // testGetResourceFiles resolve test-data locations through Configuration.
        Configuration.init();
    }

    /**
     * Header matching ignores letter case and spaces, including runs of inner and surrounding
     * spaces, so each of these five spellings counts as the test-case column.
     */
    public void testIsColumnNameTestCase() throws Exception {
        assertTrue(ScriptHelper.isColumnNameTestCase("TestCase"));
        assertTrue(ScriptHelper.isColumnNameTestCase("Test Case"));
        assertTrue(ScriptHelper.isColumnNameTestCase("   Test   Case   "));
        assertTrue(ScriptHelper.isColumnNameTestCase("test case"));
        assertTrue(ScriptHelper.isColumnNameTestCase("TEST CASE"));
    }

    /**
     * Same rule as for the test-case column: case and every space are ignored when recognising the
     * keyword column.
     */
    public void testIsColumnNameKeyWord() throws Exception {
        assertTrue(ScriptHelper.isColumnNameKeyWord("KeyWord"));
        assertTrue(ScriptHelper.isColumnNameKeyWord("Key Word"));
        assertTrue(ScriptHelper.isColumnNameKeyWord("   Key   Word   "));
        assertTrue(ScriptHelper.isColumnNameKeyWord("key word"));
        assertTrue(ScriptHelper.isColumnNameKeyWord("KEY WORD"));
    }

    /**
     * Expected paths go through this helper so they take the same separator form as the test-data
     * root; the backslash literals in testGetPathsFromRegex rely on that.
     */
    private String getPath(String path) {
        return Utils.makePathOSIndependent(Configuration.getAbsoluteTestDataPath(path));
    }

    /**
     * The boolean selects the include form: false for _include, true for _includeOnce. Only the
     * first quoted argument is returned, and spaces before the comma are tolerated.
     */
    public void testGetInclude() throws Exception {
        String line = "_include(\"AR_file.csv\"   ,\"ArValue2\");";
        String output = ScriptHelper.getInclude(line, false);
        assertEquals(output, "AR_file.csv");
        line = "_include(\"AR_file.csv\");";
        output = ScriptHelper.getInclude(line, false);
        assertEquals(output, "AR_file.csv");
        // There is no closing parenthesis after the argument, so no include is recognised and null
        // comes back.
        line = "_include(\"AR_file.csv\";";
        output = ScriptHelper.getInclude(line, false);
        assertEquals(output, null);
        line = "_include(\"AR_file.csv\",\"ArValue2\");";
        output = ScriptHelper.getInclude(line, false);
        assertEquals(output, "AR_file.csv");
        line = "_includeOnce(\"lib.sah\");";
        output = ScriptHelper.getInclude(line, true);
        assertEquals(output, "lib.sah");
        line = "_includeOnce(\"AR_file.csv\"   ,\"ArValue2\");";
        output = ScriptHelper.getInclude(line, true);
        assertEquals(output, "AR_file.csv");

        // An _includeOnce line checked with the flag false and also missing its closing
        // parenthesis; the expected result is null.
        line = "_includeOnce(\"AR_file.csv\";";
        output = ScriptHelper.getInclude(line, false);
        assertEquals(output, null);
        // The three-argument overload adds a flag for _includeAR. With true the file name is
        // extracted; with false the same line gives null.
        line = "_includeAR(\"AR_file.csv\"   ,\"ArValue2\");";
        output = ScriptHelper.getInclude(line, false, true);
        assertEquals(output, "AR_file.csv");
        line = "_includeAR(\"AR_file.csv\"   ,\"ArValue2\");";
        output = ScriptHelper.getInclude(line, false, false);
        assertEquals(output, null);

    }

    /**
     * Checks glob patterns against the smartZip tree: abc.txt and en.properties at the top, f1 and
     * f2 each holding a .txt and german.properties, and f11 or f22 one level deeper. Assertions
     * run only on Windows because expected paths are spelled with backslashes; elsewhere the calls
     * still run but nothing is verified.
     */
    public void testGetPathsFromRegex() throws Exception {

        String dir = getPath("smartZip");
        ArrayList<String> zipPaths = new ArrayList<String>();
        // An empty pattern collects every file at every depth.
        ScriptHelper.getPathsFromRegex(dir, "", zipPaths);
        if (Utils.isWindows()) {
            assertTrue(zipPaths.contains(getPath("smartZip\\abc.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\en.properties")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\f1.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\f11\\f11.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\german.properties")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\f2.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\f22\\f22.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\german.properties")));
        }

        zipPaths = new ArrayList<String>();
        // A single * matches only files directly in the directory, not those in subfolders.
        ScriptHelper.getPathsFromRegex(dir, "*", zipPaths);
        if (Utils.isWindows()) {
            assertTrue(zipPaths.contains(getPath("smartZip\\abc.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\en.properties")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f1.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f11\\f11.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\german.properties")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f2.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f22\\f22.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\german.properties")));
        }

        zipPaths = new ArrayList<String>();
        ScriptHelper.getPathsFromRegex(dir, "*/german.properties", zipPaths);
        if (Utils.isWindows()) {
            assertFalse(zipPaths.contains(getPath("smartZip\\abc.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\en.properties")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f1.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f11\\f11.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\german.properties")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f2.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f22\\f22.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\german.properties")));
        }

        zipPaths = new ArrayList<String>();
        ScriptHelper.getPathsFromRegex(dir, "*/*", zipPaths);
        if (Utils.isWindows()) {
            assertFalse(zipPaths.contains(getPath("smartZip\\abc.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\en.properties")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\f1.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f11\\f11.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\german.properties")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\f2.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f22\\f22.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\german.properties")));
        }

        zipPaths = new ArrayList<String>();
        // Two wildcard folders followed by f*.txt reach only the deepest files, f11.txt and
        // f22.txt.
        ScriptHelper.getPathsFromRegex(dir, "*/*/f*.txt", zipPaths);
        if (Utils.isWindows()) {
            assertFalse(zipPaths.contains(getPath("smartZip\\abc.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\en.properties")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f1.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\f11\\f11.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\german.properties")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f2.txt")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\f22\\f22.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\german.properties")));
        }

        zipPaths = new ArrayList<String>();
        ScriptHelper.getPathsFromRegex(dir, "f*/*.txt", zipPaths);
        if (Utils.isWindows()) {
            assertFalse(zipPaths.contains(getPath("smartZip\\abc.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\en.properties")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f1\\f1.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\f11\\f11.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f1\\german.properties")));
            assertTrue(zipPaths.contains(getPath("smartZip\\f2\\f2.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\f22\\f22.txt")));
            assertFalse(zipPaths.contains(getPath("smartZip\\f2\\german.properties")));
        }

    }

    /**
     * Lib paths are inserted as new loadSahi rows just after the header and above the existing
     * loadSahi row, and the rest of the table keeps its order.
     */
    public void testAddLoadSahiToCSV() throws Exception {
        String[][] csvData = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "1_lib.sah" },
            new String[0],
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1", "ruby:2", "python:3" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };

        String[][] expectedData = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "3_lib.sah" },
            { "", "loadSahi", "2_lib.sah" },
            { "", "loadSahi", "1_lib.sah" },

            new String[0],
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1", "ruby:2", "python:3" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };
        // List order sets output order: 3_lib.sah, then 2_lib.sah, both placed above the original
        // 1_lib.sah row.
        ArrayList<String> libPaths = new ArrayList<String>();
        libPaths.add("3_lib.sah");
        libPaths.add("2_lib.sah");
        Assert.assertArrayEquals(expectedData, ScriptHelper.addLoadSahiToScenarioData(csvData, libPaths));

        // Adding a single lib that already has a loadSahi row returns a table equal to the input,
        // so a duplicate row is not inserted.
        Assert.assertArrayEquals(csvData, ScriptHelper.addLoadSahiToScenarioData(csvData, "1_lib.sah"));

    }

    /**
     * updateFunctionRow finds the row whose keyword matches the old function name inside the named
     * test case, then replaces its name and arguments with the new ones.
     */
    public void testUpdateFunctionRow() throws Exception {

        String testcase = "Check shopping cart total";
        String function = "addBooksToCart";
        String[] args = { "java:1", "ruby:2", "python:3" };

        String[][] csvData = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "1_lib.sah" },
            new String[0],
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };

        String[][] expectedData = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "1_lib.sah" },
            new String[0],
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1", "ruby:2", "python:3" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };

        // Old and new names are the same here, so only the arguments change: the one-argument row
        // gains ruby:2 and python:3.
        Assert.assertArrayEquals(expectedData, ScriptHelper.updateFunctionRow(csvData, testcase, function, function, args));

        // check with multiple test cases, only one row should update
        String[][] csvData2 = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "1_lib.sah" },
            new String[0],
            { "Smoke Test", "[Documentation]", "Quick AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1", "ruby:10" },
            { "", "verifyTotal", "total:1750" },
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };

        String[][] expectedData2 = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "1_lib.sah" },
            new String[0],
            { "Smoke Test", "[Documentation]", "Quick AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart", "java:1", "ruby:10" },
            { "", "verifyTotal", "total:1750" },
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart2", "java:1", "ruby:2", "python:3" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };

        // The Smoke Test case also has an addBooksToCart row, but only the one after the Check
        // shopping cart total label is renamed and given the new arguments. The search is
        // therefore scoped to the named test case.
        Assert.assertArrayEquals(expectedData2, ScriptHelper.updateFunctionRow(csvData2, testcase, function, "addBooksToCart2", args));

        // args are null, so the row keeps only the new function name
        String[][] expectedData3 = {
            { "TestCase", "Key Word", "Argument 1", "Argument 2", "Argument 3" },
            { "", "loadSahi", "1_lib.sah" },
            new String[0],
            { "Check shopping cart total", "[Documentation]", "Test AddBooks" },
            { "", "login", "user:test", "password:secret" },
            { "", "addBooksToCart2" },
            { "", "verifyTotal", "total:1750" },
            { "", "logout" },
                };

        // csvData from the first call is passed again. The expected table holds its original rows,
        // and with null args the matched row keeps just the blank first cell and the new name.
        Assert.assertArrayEquals(expectedData3, ScriptHelper.updateFunctionRow(csvData, testcase, function, "addBooksToCart2", null));

    }

    /**
     * getGroupIndexAndLength returns a pair: the row index of the group label, then the number of
     * data rows that follow it.
     */
    public void testGetLabelIndexAndDataLength() throws Exception {

        String[][] data = {
            { "booksData", "java", "ruby", "python", "total" },
            { "", "2", "1", "1", "1150" },
            { "", "3", "2", "1", "1650" },
            { "", "1", "1", "1", "850" },
            new String[0],
            { "loginData", "username", "password" },
            { "", "test", "MgkKEQBU" }, };

        // booksData is the label in row 0 and is followed by three data rows before the blank row,
        // giving {0, 3}.
        Assert.assertArrayEquals(new int[] { 0, 3 }, ScriptHelper.getGroupIndexAndLength(data, "booksData"));
        // loginData sits in row 5, after four booksData rows and the blank separator at index 4.
        // It has one data row before the table ends, giving {5, 1}.
        Assert.assertArrayEquals(new int[] { 5, 1 }, ScriptHelper.getGroupIndexAndLength(data, "loginData"));

        // Null data means no group can be found, so the result is index -1 and length 0.
        Assert.assertArrayEquals(new int[] { -1, 0 }, ScriptHelper.getGroupIndexAndLength((String[][]) null, "loginData"));
    }

    /**
     * updateDataDrive merges a header-plus-values table into the named group by appending columns,
     * or appends a new group when the label is absent.
     */
    public void testUpdateDataDrive() throws Exception {

        String[][] data = {
            { "booksData", "java", "ruby", "python" },
            { "", "2", "1", "1" },
            { "", "3", "2", "1" },
            { "", "1", "1", "1" },

            new String[0],

            { "loginData", "username", "password" },
            { "", "test", "MgkKEQBU" }, };

        // add dotnet and total columns
        String[][] dataToBeAdd = {
            { "dotnet", "total" },
            { "1", "1150" } };

        String[][] expectedData = {
            { "booksData", "java", "ruby", "python", "dotnet", "total" },
            { "", "2", "1", "1", "1", "1150" },
            { "", "3", "2", "1", "1", "1150" },
            { "", "1", "1", "1", "1", "1150" },

            new String[0],

            { "loginData", "username", "password" },
            { "", "test", "MgkKEQBU" }, };

        // Each of the three booksData rows receives the same dotnet and total values, 1 and 1150,
        // taken from the single value row; loginData is left as is.
        Assert.assertArrayEquals(expectedData, ScriptHelper.updateDataDrive(data, dataToBeAdd, "booksData"));

        // update login data
        String[][] expectedData2 = {
            { "booksData", "java", "ruby", "python" },
            { "", "2", "1", "1" },
            { "", "3", "2", "1" },
            { "", "1", "1", "1" },

            new String[0],

            { "loginData", "username", "password", "email" },
            { "", "test", "MgkKEQBU", "xx@yy.com" }, };

        String[][] dataToBeAdd2 = {
            { "email" },
            { "xx@yy.com" } };

        // The same data table is passed again, and the expected result shows booksData without
        // dotnet and total; only loginData gains the email column.
        Assert.assertArrayEquals(expectedData2, ScriptHelper.updateDataDrive(data, dataToBeAdd2, "loginData"));

        // add previously nonexistent group
        String[][] expectedData3 = {
            { "booksData", "java", "ruby", "python" },
            { "", "2", "1", "1" },
            { "", "3", "2", "1" },
            { "", "1", "1", "1" },

            new String[0],

            { "loginData", "username", "password" },
            { "", "test", "MgkKEQBU" },

            new String[0],

            { "userData", "name", "age" },
            { "", "Jay", "27" }, };

        String[][] dataToBeAdd3 = {
            { "name", "age" },
            { "Jay", "27" } };

        // userData is not in the table, so it is appended after a new blank separator row. Its
        // label fills the first header cell, and the value row starts with an empty cell.
        Assert.assertArrayEquals(expectedData3, ScriptHelper.updateDataDrive(data, dataToBeAdd3, "userData"));

        // nullcheck
        String[][] expectedData4 = {
            { "userData", "name", "age" },
            { "", "Jay", "27" }, };

        String[][] dataToBeAdd4 = {
            { "name", "age" },
            { "Jay", "27" } };

        // With null data the result holds only the new group, with no leading blank row.
        Assert.assertArrayEquals(expectedData4, ScriptHelper.updateDataDrive((String[][]) null, dataToBeAdd4, "userData"));

        // group label is null
        String[][] dataToBeAdd5 = {
            { "name", "age" },
            { "Jay", "27" } };

        String[][] expectedData5 = {
            { "booksData", "java", "ruby", "python" },
            { "", "2", "1", "1" },
            { "", "3", "2", "1" },
            { "", "1", "1", "1" },

            new String[0],

            { "loginData", "username", "password" },
            { "", "test", "MgkKEQBU" },

            new String[0],

            { "name", "age" },
            { "Jay", "27" }, };

        // With a null label the new rows are appended after a blank row exactly as given, with no
        // label cell and no empty first cell.
        Assert.assertArrayEquals(expectedData5, ScriptHelper.updateDataDrive(data, dataToBeAdd5, null));
    }

    public void testGetResourceFiles() throws Exception {
        ArrayList<String> resourceList = new ArrayList<String>();
        // Reads the scenario file at this absolute test-data path and adds the resource files it
        // references to the list passed in.
        ScriptHelper.getResourceFiles(Configuration.getAbsoluteTestDataPath("datadrive/scenario_new_datadrive.s.csv"), resourceList);

        // The scenario refers to two resources.
        assertEquals(2, resourceList.size());

        String resource = resourceList.get(0);
        // The first entry is an absolute path written with forward slashes; the regex accepts any
        // prefix before testdata/datadrive/sample_data.csv.
        assertTrue(resource.matches(".*\\/testdata\\/datadrive\\/sample_data\\.csv"));
    }

    public void testGetDataDriveFileName() throws Exception {

        // The file name is the text inside the square brackets, with its case and any relative ../
        // prefix kept.
        assertEquals("test.csv", ScriptHelper.getDataDriveFileName("[test.csv]"));
        assertEquals("test.xls", ScriptHelper.getDataDriveFileName("[test.xls]"));
        assertEquals("test.xlsx", ScriptHelper.getDataDriveFileName("[test.xlsx]"));
        assertEquals("test.CSV", ScriptHelper.getDataDriveFileName("[test.CSV]"));
        // A colon separates the file from a group label, and the label is dropped.
        assertEquals("test.csv", ScriptHelper.getDataDriveFileName("[test.csv:booksdata]"));

        assertEquals("../test.CSV", ScriptHelper.getDataDriveFileName("[../test.CSV]"));

        // A semicolon or comma in place of the colon is not accepted as a separator, so these
        // inputs give null.
        assertNull(ScriptHelper.getDataDriveFileName("[test.csv;booksData]"));
        assertNull(ScriptHelper.getDataDriveFileName("[test.csv,booksData]"));

    }

}
