package unnamed;

/**
 * Produces the items of a {@link Generator}, passing each to the yielder in turn.
 */
public interface YieldSource<T> {

    void produce(Yielder<T> consumer) throws CellBuildException;
}
