/*
 * Checks InfoBase in two ways: main prints generated accessor source for its keys, captured by
 * swapping System.out, and its serialised forms mask secret values.
 */
package in.co.torlevia.distributed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class InfoBaseTest extends TestCase {

    public void testMainPrintsAccessors() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            InfoBase.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.startsWith("/* Generated Start */"));
        assertTrue(printed.contains("public void setIOSDevice(String value){map.put(\"iOSDevice\", value);}"));
        assertTrue(printed.contains("public String firstRunSuiteReportId(){return map.get(\"firstRunSuiteReportId\");}"));
    }

    /**
     * A mask_key value is masked in both the query and DB forms, and keys come out sorted.
     * mail.password inside emailProp is masked only once emailPasswordHidden is "true", and
     * getQueryString keeps the raw secret.
     */
    public void testMaskedFormsHideSecretsOnlyWhenAsked() {
        InfoBase info = new InfoBase();
        info.put("mask_key", "secret");
        info.put("emailProp", "mail.host=smtp.example\nmail.password=pw1");
        info.put("suite", "a b.suite");
        assertEquals("&emailProp=mail.host%3Dsmtp.example%0Amail.password%3Dpw1&mask_key=_masked_&suite=a+b.suite",
                info.getMaskedQueryString());
        info.put("emailPasswordHidden", "true");
        assertEquals("\nemailPasswordHidden=true;\nemailProp=mail.host=smtp.example\nmail.password=_masked_;\nmask_key=_masked_;\nsuite=a b.suite;",
                info.toStringForDB());
        assertTrue(info.getQueryString().contains("&mask_key=secret"));
    }
}
