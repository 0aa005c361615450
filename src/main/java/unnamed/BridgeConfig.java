package unnamed;

/** Bridge switches; ModuleRegistry.setDebug turns the bridge log on. */
public class BridgeConfig {
    private static final BridgeConfig INSTANCE = new BridgeConfig();
    private volatile boolean logEnabled;

    public static BridgeConfig getInstance() {
        return INSTANCE;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }
}
