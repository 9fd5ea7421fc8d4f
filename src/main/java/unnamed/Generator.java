/*
 * Produces items lazily from a YieldSource that runs on a daemon thread started by iterator().
 * from() must be called before iterator(). Two queues form a handshake: hasNext posts a request
 * and blocks for a result, while yieldItem waits for a request before posting its item. The
 * producer therefore stays parked between items. An exception from the source is queued, then END,
 * and hasNext rethrows the exception wrapped in a RuntimeException.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a {@link YieldSource} on its own thread as soon as the iterator is made; the source yields
 * one item per request of the iterator, so items are built lazily, in order.
 */
public class Generator<T> {

    /**
     * Serves both as the request token and as the end marker, and is never equal to a produced
     * item.
     */
    private static final Object END = new Object();

    private YieldSource<T> source;

    public Generator<T> from(YieldSource<T> source) {
        this.source = source;
        return this;
    }

    public ClosableIterator<T> iterator() {
        final LinkedBlockingQueue<Object> requests = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        final YieldSource<T> source = this.source;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.produce(new Yielder<T>() {
                        @Override
                        public void yieldItem(T item) throws CellBuildException {
                            try {
                                // Blocks until the consumer asks. An interrupt from close()
                                // surfaces as CellBuildException, which ends produce.
                                requests.take();
                            } catch (InterruptedException e) {
                                throw new CellBuildException(e);
                            }
                            results.add(item);
                        }
                    });
                } catch (Exception e) {
                    results.add(e);
                }
                // Added after normal completion and after a failure, so hasNext stops waiting
                // either way.
                results.add(END);
            }
        }, "Generator");
        thread.setDaemon(true);
        thread.start();

        return new ClosableIterator<T>() {
            private Object next;

            @Override
            public boolean hasNext() {
                // A null field means nothing is buffered, so repeated hasNext calls don't send
                // extra requests.
                if (next == null) {
                    requests.add(END);
                    try {
                        next = results.take();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    if (next != END && next instanceof Exception) {
                        throw new RuntimeException((Exception) next);
                    }
                }
                return next != END;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final T item = (T) next;
                next = null;
                return item;
            }

            @Override
            public void close() {
                // Interrupting wakes the producer if it is blocked in requests.take().
                thread.interrupt();
            }
        };
    }
}
