package unnamed;

/** A push connection packet, as the push SDK parts pass it on. */
public class PushPacket {
}
