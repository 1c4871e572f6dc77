package in.co.torlevia.distributed;

/**
 * A load run: the master repeats the subject suite on the subject node while the noise suite
 * runs beside it; the status is the subject's.
 */
public class DLoadRunner extends DSahiRunner {

    public DLoadRunner(SuiteInfo suiteInfo) {
        super(suiteInfo);
        suiteInfo.setIsLoadS("true");
    }
}
