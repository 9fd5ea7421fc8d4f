package unnamed;

import java.util.AbstractCollection;

/**
 * A collection whose {@link #size()} delegates to {@link #computeSize()}.
 */
public abstract class SizedCollection<E> extends AbstractCollection<E> implements if1 {
    protected SizedCollection() {}

    /**
     * Final, so subclasses set the size only through computeSize.
     */
    public final int size() {
        return computeSize();
    }

    public abstract int computeSize();
}
