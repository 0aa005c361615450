/*
 * Logging interface with a console implementation and a factory; getLogger returns
 * LoggingPlatform's logger when it reports itself available, otherwise a new ConsoleLogger on each
 * call.
 */
package unnamed;

import java.util.logging.Level;

public interface Logger {
    void log(Level level, String s);

    void logException(Level level, String s, Throwable th);

    public static class ConsoleLogger implements Logger {

        @Override
        public void logException(Level level, String msg, Throwable throwable) {
            // Prints "[LEVEL] message" to standard output, e.g. "[SEVERE] failed", then the stack
            // trace, so throwable must be non-null.
            System.out.println("[" + level + "] " + msg);
            throwable.printStackTrace(System.out);
        }

        @Override
        public void log(Level level, String msg) {
            System.out.println("[" + level + "] " + msg);
        }
    }

    public static class LoggerFactory {
        public static Logger getLogger() {
            if (LoggingPlatform.isAvailable()) {
                return LoggingPlatform.getInstance().logger;
            }
            return new ConsoleLogger();
        }
    }

}
