/*
 * Maps a long value, together with a j90 context, to a float progress.
 */
package unnamed;

public interface LongToFloatFunction {
    float computeProgress(long value, j90 context);
}
