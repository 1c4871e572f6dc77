package in.co.torlevia.license;

/**
 * Stands where the program keeps its own strings hidden as numbers. It decodes nothing: toString
 * gives a stable token made from the numbers and the seed (the same array, the same token), so the
 * file names and map keys built from it stay consistent.
 */
public class StringDecoder {
    private final long[] values;
    private final byte seed;

    public StringDecoder(long[] values, byte seed) {
        this.values = values;
        this.seed = seed;
    }

    @Override
    public String toString() {
        long hash = 1125899906842597L + seed;
        for (long value : values) {
            hash = 31 * hash + value;
        }
        return "s" + Long.toHexString(hash);
    }
}
