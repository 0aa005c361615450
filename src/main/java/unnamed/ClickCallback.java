/*
 * A single tap callback; DialogManager runs it from its confirm button.
 */
package unnamed;

public interface ClickCallback {
    void onClick();
}
