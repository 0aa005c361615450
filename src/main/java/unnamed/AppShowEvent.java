package unnamed;

public class AppShowEvent {
}
