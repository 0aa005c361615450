package unnamed;

public interface BridgeList {
    int size();

    Object get(int index);
}
