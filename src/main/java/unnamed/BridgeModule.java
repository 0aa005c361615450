package unnamed;

public abstract class BridgeModule extends HybridModule {
}
