package unnamed;

public class AppHideEvent {
}
