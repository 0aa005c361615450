/*
 * Exposes the coroutine library's COROUTINE_SUSPENDED marker through a static getter for Java
 * callers.
 */
package unnamed;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public class CoroutineIntrinsicsKt {
    public static final Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
