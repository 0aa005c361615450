/*
 * An abstract HybridModule subclass that adds no members of its own.
 */
package unnamed;

public abstract class JsModule extends HybridModule {
}
