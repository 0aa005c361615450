/*
 * An empty event type whose class alone is the message; it has no fields.
 */
package unnamed;

public class HomeDestroyEvent {
}
