package unnamed;

/** A platform logger; the app has none, so Logger falls back to the console. */
public final class LoggingPlatform {
    public final Logger logger = new Logger.ConsoleLogger();

    public static boolean isAvailable() {
        return false;
    }

    public static LoggingPlatform getInstance() {
        return new LoggingPlatform();
    }
}
