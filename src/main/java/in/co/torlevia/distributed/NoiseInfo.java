/*
 * Writes each noise setting into the owning SuiteInfo under a noise-prefixed key and keeps no
 * state of its own. A fresh instance from SuiteInfo.noiseInfo() therefore sees and changes the
 * same entries.
 */
package in.co.torlevia.distributed;

/**
 * The noise settings of a load run, kept in its SuiteInfo so they travel with it.
 */
public class NoiseInfo {
    /**
     * The map owner; every setter writes through to it.
     */
    private final SuiteInfo suiteInfo;

    NoiseInfo(SuiteInfo suiteInfo) {
        this.suiteInfo = suiteInfo;
    }

    public void setNoisePath(String noisePath) {
        suiteInfo.put("noisePath", noisePath);
    }

    public void setNoiseBrowserType(String noiseBrowserType) {
        suiteInfo.put("noiseBrowserType", noiseBrowserType);
    }

    public void setMin(String min) {
        suiteInfo.put("noiseMin", min);
    }

    public void setMax(String max) {
        suiteInfo.put("noiseMax", max);
    }

    public void setIncrementBy(String incrementBy) {
        suiteInfo.put("noiseIncrementBy", incrementBy);
    }

    public void setInterval(String interval) {
        suiteInfo.put("noiseInterval", interval);
    }
}
