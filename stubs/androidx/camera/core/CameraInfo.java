// Stand-in for CameraX's camera information.
package androidx.camera.core;

public class CameraInfo {
}
