// Stand-in for CameraX's use case base.
package androidx.camera.core;

public abstract class UseCase {
}
