package unnamed;

/**
 * A function of the page, called back with values turned into JS literals.
 */
public interface JsCallback {
    void invoke(Object... values);

    default void call(Object... values) {
        invoke(values);
    }
}
