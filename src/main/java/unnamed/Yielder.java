package unnamed;

/**
 * Hands one produced item to the consumer of a {@link Generator}; blocks until the consumer asks for it.
 */
public interface Yielder<T> {

    void yieldItem(T item) throws CellBuildException;
}
