package unnamed;

/** A push connection command, as the push SDK parts pass it on. */
public class PushCommand {
}
