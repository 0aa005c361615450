package unnamed;

/** A push connection clientchannel, as the push SDK parts pass it on. */
public class PushClientChannel {
}
