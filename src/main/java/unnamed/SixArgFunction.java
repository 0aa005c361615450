/*
 * Generic interface with six parameter types that adds nothing to ResourceTarget.
 */
package unnamed;

public interface SixArgFunction<P1, P2, P3, P4, P5, P6, R> extends ResourceTarget<R> {}
