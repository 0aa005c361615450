/*
 * Integer helpers: b, c and d clamp a value to a lower bound, an upper bound or both, while e, f
 * and g build we and ye values from endpoints and a step.
 */
package unnamed;

public class cl extends bl {
    public static final int b(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static final int c(int value, int maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static final int d(int value, int minimumValue, int maximumValue) {
        // Reversed bounds throw; otherwise d(15, 0, 10) returns 10 and d(-3, 0, 10) returns 0.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        }
        return value < minimumValue ? minimumValue : value > maximumValue ? maximumValue : value;
    }

    public static final we e(int from, int to) {
        return we.e.a(from, to, -1);
    }

    public static final we f(we progression, int step) {
        ff.d(progression, "<this>");
        bl.a(step > 0, step);
        // The new step takes the sign of the input's c(): with c() = -1 and step 2, the step
        // passed on is -2.
        return we.e.a(progression.a(), progression.b(), progression.c() > 0 ? step : -step);
    }

    public static final ye g(int from, int to) {
        // to - 1 would overflow at Integer.MIN_VALUE, so that case returns ye.f.a(); otherwise
        // g(0, 5) gives ye(0, 4).
        if (to <= Integer.MIN_VALUE) {
            return ye.f.a();
        }
        return new ye(from, to - 1);
    }
}
