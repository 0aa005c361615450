package unnamed;

public class AlertEvent {
}
