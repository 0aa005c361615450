/*
 * Adds an exception as suppressed to a throwable via PlatformSupport.implementation, doing nothing
 * when both are the same object, which Throwable.addSuppressed refuses.
 */
package unnamed;

public class ThrowableUtilsKt {
    public static final void addSuppressedSafely(Throwable $this$addSuppressedSafely, Throwable throwable) {
        Checks.checkNotNullParameter($this$addSuppressedSafely, "<this>");
        Checks.checkNotNullParameter(throwable, "exception");
        if ($this$addSuppressedSafely != throwable) {
            PlatformSupport.implementation.addSuppressed($this$addSuppressedSafely, throwable);
        }
    }
}
