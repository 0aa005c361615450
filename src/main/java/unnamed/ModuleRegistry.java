/*
 * A process-wide singleton that maps module names to module classes. It also holds a version and a
 * bridge name, set through chained calls. getModule returns null for a name that was never
 * registered.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The JS modules pages may call, by module name, with the web bundle version and the name of the
 * page's bridge global.
 */
public class ModuleRegistry {
    private static final ModuleRegistry INSTANCE = new ModuleRegistry();
    /**
     * Unlike the volatile fields, this map has no synchronization, so registration needs to finish
     * before other threads call getModule.
     */
    private final Map<String, Class<? extends HybridModule>> modules = new HashMap<>();
    private volatile int version;
    /**
     * Stays "HB" until setName changes it.
     */
    private volatile String name = "HB";

    public static ModuleRegistry getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final ModuleRegistry register(Class<? extends HybridModule>... classes) {
        for (Class<? extends HybridModule> moduleClass : classes) {
            try {
                // Each class is built once through its no-argument constructor, only to read its
                // name. A class without such a constructor fails with IllegalArgumentException,
                // and a later class with the same name replaces the earlier one.
                modules.put(moduleClass.getDeclaredConstructor().newInstance().getModuleName(), moduleClass);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot register " + moduleClass, e);
            }
        }
        return this;
    }

    public Class<? extends HybridModule> getModule(String moduleName) {
        return modules.get(moduleName);
    }

    public ModuleRegistry setVersion(int version) {
        this.version = version;
        return this;
    }

    public int getVersion() {
        return version;
    }

    public ModuleRegistry setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public ModuleRegistry setDebug(boolean debug) {
        // debug only switches bridge logging in BridgeConfig; the registry keeps no debug flag of
        // its own.
        BridgeConfig.getInstance().setLogEnabled(debug);
        return this;
    }
}
