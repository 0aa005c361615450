/*
 * A Kotlin Function type that also reports its arity through getArity.
 */
package unnamed;

import kotlin.Function;

public interface ArityFunction<R> extends Function<R> {
    int getArity();
}
