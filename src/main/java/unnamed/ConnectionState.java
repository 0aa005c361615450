package unnamed;

/** A push connection state, as the push SDK parts pass it on. */
public class ConnectionState {
}
