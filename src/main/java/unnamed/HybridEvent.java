package unnamed;

/** An event a page emits to the pages that listen for its name. */
public class HybridEvent {
    private final String name;
    private final ReadableHBMap data;

    public HybridEvent(String name, ReadableHBMap data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public ReadableHBMap getData() {
        return data;
    }
}
