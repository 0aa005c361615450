package unnamed;

/**
 * A web container that reports the level its page runs at; a bridge method above it is not run.
 */
public interface ContainerLevelHost {
    int getContainerLevel();
}
