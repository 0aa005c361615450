package unnamed;

/** The suppressed-exception support of this platform. */
public final class PlatformSupport {
    public static final SuppressedExceptionHelper implementation = new SuppressedExceptionHelper();

    private PlatformSupport() {
    }
}
