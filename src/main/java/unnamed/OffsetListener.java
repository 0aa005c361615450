/*
 * A single-method listener that receives one float offset per call.
 */
package unnamed;

public interface OffsetListener {
    void onOffset(float offset);
}
