/*
 * Helpers for moving between Java Class objects and the KotlinClass wrapper. One fetches a wrapper
 * from KotlinClassFactory; the other maps a wrapper back to its Java class, boxing primitives on
 * the way.
 */
package unnamed;

public final class ClassUtilsKt {
    public static final <T> KotlinClass<T> getKotlinClass(Class<T> jClass) {
        Checks.checkNotNullParameter(jClass, "<this>");
        // Whether repeated calls return the same wrapper is decided by KotlinClassFactory, not
        // here.
        return KotlinClassFactory.getOrCreate(jClass);
    }

    // Returns the boxed class for a primitive class, otherwise the class itself.
    public static final <T> Class<T> getJavaObjectType(KotlinClass<T> kotlinClass) {
        Checks.checkNotNullParameter(kotlinClass, "<this>");
        // The cast throws ClassCastException for a KotlinClass that does not also implement
        // JavaClassHolder.
        Class javaClass = ((JavaClassHolder) kotlinClass).getJavaClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        // Matches on the primitive's name, so int.class becomes Integer.class and void.class
        // becomes Void.class; the default branch keeps the class as given.
        switch (javaClass.getName()) {
            case "boolean":
                javaClass = Boolean.class;
                break;
            case "float":
                javaClass = Float.class;
                break;
            case "short":
                javaClass = Short.class;
                break;
            case "byte":
                javaClass = Byte.class;
                break;
            case "int":
                javaClass = Integer.class;
                break;
            case "char":
                javaClass = Character.class;
                break;
            case "long":
                javaClass = Long.class;
                break;
            case "void":
                javaClass = Void.class;
                break;
            case "double":
                javaClass = Double.class;
                break;
            default:
                break;
        }
        return javaClass;
    }
}
