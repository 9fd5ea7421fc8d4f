package unnamed;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator that holds a resource (the producing thread of a {@link Generator}) until closed.
 */
public interface ClosableIterator<T> extends Iterator<T>, Closeable {
}
