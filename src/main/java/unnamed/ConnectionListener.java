/*
 * Callback interface receiving connection state changes and incoming push packets.
 */
package unnamed;

public interface ConnectionListener {
    void onStateChanged(ConnectionState state);

    void onPacket(PushPacket packet);
}
