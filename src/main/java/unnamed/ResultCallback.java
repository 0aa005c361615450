package unnamed;

/** The outcome of a WeChat request; onResult is how WeChatApi reports a failure. */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFail(String message);

    default void onResult(String message) {
        onFail(message);
    }
}
