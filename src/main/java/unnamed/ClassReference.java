/*
 * Holds a Java class and a module name behind the JavaClassHolder interface; identity rests on the
 * Java class alone.
 */
package unnamed;

public final class ClassReference implements JavaClassHolder {
    public final Class<?> jClass;
    public final String moduleName;

    public ClassReference(Class<?> jClass, String moduleName) {
        Checks.checkNotNullParameter(jClass, "jClass");
        Checks.checkNotNullParameter(moduleName, "moduleName");
        this.jClass = jClass;
        this.moduleName = moduleName;
    }

    @Override
    public Class<?> getJavaClass() {
        return this.jClass;
    }

    @Override
    public boolean equals(Object obj) {
        // Two references to the same class with different module names are equal, because
        // moduleName takes no part here or in hashCode.
        return (obj instanceof ClassReference) && Checks.areEqual(getJavaClass(), ((ClassReference) obj).getJavaClass());
    }

    @Override
    public int hashCode() {
        return getJavaClass().hashCode();
    }

    @Override
    public String toString() {
        return getJavaClass().toString() + " (Kotlin reflection is not available)";
    }
}
