/*
 * Immutable holder of one string, empty when built without arguments.
 */
package unnamed;

public final class TextHolder {
    public final String text;

    public TextHolder() {
        this("");
    }

    public TextHolder(String text) {
        this.text = text;
    }
}
