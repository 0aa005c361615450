/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The Method objects are looked up once, when SuppressedMethodCache is first used, and
 * kept in static fields. addSuppressed invokes the cached method if one was found and otherwise
 * does nothing; any failure during the call is rethrown unchecked.
 */
package unnamed;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;

public class SuppressedExceptionHelper {
    public void addSuppressed(Throwable $this$addSuppressed, Throwable throwable) {
        try {
            Checks.checkNotNullParameter($this$addSuppressed, "cause");
            Checks.checkNotNullParameter(throwable, "exception");
            Method method2 = SuppressedMethodCache.addSuppressedMethod;
            // When no matching method was found during class initialization the field is null and
            // the call is silently skipped.
            if (method2 != null) {
                method2.invoke($this$addSuppressed, throwable);
            }
        } catch (Throwable thrown) {
            // The throwable is rethrown as caught, so a failure inside addSuppressed arrives
            // wrapped in InvocationTargetException.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // the original checked throwable propagates unchanged and the method never returns.
        throw (T) thrown;
    }

    public static final class SuppressedMethodCache {
        public static final SuppressedMethodCache INSTANCE;
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method method;
            Method method2;
            SuppressedMethodCache suppressedMethodCache = new SuppressedMethodCache();
            INSTANCE = suppressedMethodCache;
            Method[] throwableMethods2 = Throwable.class.getMethods();
            Checks.checkNotNullExpressionValue(throwableMethods2, "throwableMethods");
            int length = throwableMethods2.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = throwableMethods2[i];
                boolean z = false;
                // Takes the first public method named addSuppressed whose parameters are exactly
                // one Throwable; singleOrNull gives null for zero or several parameters, so other
                // shapes are skipped.
                if (Checks.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Checks.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    Class s = ArraysKt.singleOrNull(parameterTypes);
                    Class cls = Throwable.class;
                    if (Checks.areEqual(s, cls)) {
                        z = true;
                    }
                }
                if (z) {
                    break;
                }
                i++;
            }
            addSuppressedMethod = method;
            int i2 = 0;
            while (true) {
                if (i2 >= length) {
                    method2 = null;
                    break;
                }
                method2 = throwableMethods2[i2];
                // getSuppressed is matched by name alone, taking the first such method.
                if (Checks.areEqual(method2.getName(), "getSuppressed")) {
                    break;
                }
                i2++;
            }
            getSuppressedMethod = method2;
        }
    }
}
