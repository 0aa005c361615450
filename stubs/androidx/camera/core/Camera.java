// Stand-in for CameraX's bound camera.
package androidx.camera.core;

public class Camera {
    private final CameraInfo info = new CameraInfo();

    public CameraInfo getCameraInfo() {
        return info;
    }
}
