/*
 * b hands the sequence's iterator to the abstract c, returning c's result when it equals gf.b()
 * and cs.a otherwise.
 */
package unnamed;

import java.util.Iterator;

public abstract class cn<T> {
    public abstract Object a(T t, p5<? super cs> continuation);

    public abstract Object c(Iterator<? extends T> it, p5<? super cs> continuation);

    public final Object b(an<? extends T> sequence, p5<? super cs> continuation) {
        Object obj = c(sequence.iterator(), continuation);
        return obj == gf.b() ? obj : cs.a;
    }
}
