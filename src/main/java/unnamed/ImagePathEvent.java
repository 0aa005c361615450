package unnamed;

/** The path of a photo the camera took. */
public class ImagePathEvent {
    private final String path;

    public ImagePathEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
