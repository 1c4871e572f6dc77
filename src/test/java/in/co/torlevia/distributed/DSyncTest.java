/*
 * Checks that DSync.getConfigDestFolder turns a "scripts/staging/<id>" folder into
 * "staging/config/<id>" under the same parent, comparing exact strings.
 */
package in.co.torlevia.distributed;

import junit.framework.TestCase;

public class DSyncTest extends TestCase {

    public void testGetConfigDestFolder() {
        String destFolder = "temp/scripts/staging/1234";
        assertEquals("temp/staging/config/1234", DSync.getConfigDestFolder(destFolder));
    }

    /**
     * A trailing slash on the input does not appear in the result.
     */
    public void testGetConfigDestFolder2() {
        String destFolder = "temp/scripts/staging/1234/";
        assertEquals("temp/staging/config/1234", DSync.getConfigDestFolder(destFolder));
    }

    /**
     * Only the trailing "scripts/staging/<id>" is rewritten.
     */
    public void testGetConfigDestFolderWithEarlierScripts() {
        assertEquals("/home/qa/scripts/x/temp/staging/config/5", DSync.getConfigDestFolder("/home/qa/scripts/x/temp/scripts/staging/5"));
    }
}
