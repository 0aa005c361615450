/*
 * Empty generic marker interface parameterised by a resource type R.
 */
package unnamed;

public interface ResourceTarget<R> {
}
