/*
 * Callback contract that receives a new translucency value whenever it changes.
 */
package unnamed;

public interface TranslucentListener {
    void onTranslucencyChanged(float translucency);
}
