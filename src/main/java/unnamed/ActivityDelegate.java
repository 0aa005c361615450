package unnamed;

public interface ActivityDelegate {
    void onSlide(float slideOffset);
}
