/*
 * Subscribes once upstream and caches every item in a linked list of fixed-size arrays, replaying
 * the cache to each subscriber, late ones included. The first subscriber triggers the single
 * upstream subscribe. onNext appends at the tail, bumps producerIndex, then drains each current
 * subscriber. Each CacheSubscriber keeps its own node, offset and emitted count, and uses its
 * AtomicInteger as a work counter so that only one thread emits to it at a time. onComplete and
 * onError swap the array to TERMINATED; later subscribers are then not added but still drain the
 * full cache and the terminal event.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class ReplayCacheSubject<T> extends AbstractObservableWithUpstream<T, T>
implements SourceObserver<T> {

    /** Indicates there are no subscribers. */
    static final CacheSubscriber[] EMPTY_SUBSCRIBERS = new CacheSubscriber[0];

    /** Indicates this instance has been terminated. */
    static final CacheSubscriber[] TERMINATED = new CacheSubscriber[0];

    /**
     * Copy-on-write array, compared by identity against EMPTY_SUBSCRIBERS and TERMINATED; both
     * have length 0.
     */
    final AtomicReference<CacheSubscriber<T>[]> subscribers;

    /**
     * Set to true only once, so that source.subscribe runs for a single subscriber.
     */
    final AtomicBoolean connected;

    final int bufferSize;

    volatile boolean done;
    Throwable error;

    final Node<T> head;
    Node<T> tail;
    int tailCount;

    /**
     * Count of stored items, incremented after each value is written, so a reader that sees the
     * new count also sees the value.
     */
    volatile long producerIndex;

    /**
     * Constructs an instance with the given buffer capacity hint.
     * @param capacityHint the buffer capacity hint
     * @param source the source Observable to cache
     */
    public ReplayCacheSubject(vy1<T> source, int capacityHint) {
        super(source);
        this.bufferSize = capacityHint;
        this.connected = new AtomicBoolean();
        this.head = new Node<T>(capacityHint);
        this.tail = head;
        this.subscribers = new AtomicReference<CacheSubscriber<T>[]>(EMPTY_SUBSCRIBERS);
    }

    @Override
    protected void subscribeActual(SourceObserver<? super T> t) {
        CacheSubscriber<T> consumer = new CacheSubscriber<T>(t, this);
        t.onSubscribe(consumer);

        // The subscriber is added before connecting so that items emitted synchronously during
        // source.subscribe are drained to it.
        addSubscriber(consumer);

        // The get() skips the CAS once connected. Of several racing subscribers, only the CAS
        // winner subscribes upstream; the others drain what is already cached.
        if (!connected.get() && connected.compareAndSet(false, true)) {
            source.subscribe(this);
        } else {
            drain(consumer);
        }
    }

    void addSubscriber(CacheSubscriber<T> consumer) {
        for (;;) {
            CacheSubscriber<T>[] a = subscribers.get();
            // After termination the subscriber is not added; subscribeActual still drains it and
            // delivers the cache plus the terminal event.
            if (a == TERMINATED) {
                break;
            }
            int n = a.length;

            @SuppressWarnings("unchecked")
            CacheSubscriber<T>[] b = new CacheSubscriber[n + 1];
            System.arraycopy(a, 0, b, 0, n);
            b[n] = consumer;

            if (subscribers.compareAndSet(a, b)) {
                return;
            }
        }
    }

    @Override
    public void onComplete() {
        done = true;
        for (CacheSubscriber<T> consumer : subscribers.getAndSet(TERMINATED)) {
            drain(consumer);
        }
    }

    void removeSubscriber(CacheSubscriber<T> consumer) {
        for (;;) {
            CacheSubscriber<T>[] a = subscribers.get();
            int n = a.length;
            if (n == 0) {
                break;
            }
            int j = -1;
            for (int i = 0; i < n; i++) {
                if (a[i] == consumer) {
                    j = i;
                    break;
                }
            }

            // If the subscriber is not found, the array is left unchanged.
            if (j < 0) {
                return;
            }
            CacheSubscriber<T>[] b;
            if (n == 1) {
                b = EMPTY_SUBSCRIBERS;
            } else {
                b = new CacheSubscriber[n - 1];
                // Example with n=3 and j=1: a[0] is copied to b[0], then a[2] to b[1].
                System.arraycopy(a, 0, b, 0, j);
                System.arraycopy(a, j + 1, b, j, n - j - 1);
            }

            if (subscribers.compareAndSet(a, b)) {
                return;
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        error = t;
        // error is written before the volatile done, so a drain that reads done as true also sees
        // error.
        done = true;
        for (CacheSubscriber<T> consumer : subscribers.getAndSet(TERMINATED)) {
            drain(consumer);
        }
    }

    void drain(CacheSubscriber<T> consumer) {
        // Only the call that moves the counter from 0 runs the loop; concurrent calls just
        // increment it, which makes the running loop go round again.
        if (consumer.getAndIncrement() != 0) {
            return;
        }

        long emitted = consumer.emitted;
        int missed = 1;
        int offset = consumer.index;
        Node<T> node = consumer.node;
        final SourceObserver<? super T> filteredObserver = consumer.downstream;
        int capacity = bufferSize;

        for (;;) {
            if (consumer.cancelled) {
                consumer.node = null;
                break;
            }

            // done is read before producerIndex, so if done is true and nothing is pending, no
            // further item can arrive.
            boolean d = done;
            boolean empty = producerIndex == emitted;

            if (d && empty) {
                consumer.node = null;
                Throwable ex = error;
                if (ex != null) {
                    filteredObserver.onError(ex);
                } else {
                    filteredObserver.onComplete();
                }
                break;
            }

            if (!empty) {
                // With capacity 4, items 0–3 sit in the head node and item 4 is at offset 0 of the
                // next node.
                if (offset == capacity) {
                    node = node.next;
                    offset = 0;
                }

                filteredObserver.onNext(node.values[offset]);
                offset++;
                emitted++;
                continue;
            }

            // Progress is saved before the counter is decremented so that the next drain resumes
            // from here.
            consumer.emitted = emitted;
            consumer.index = offset;
            consumer.node = node;
            missed = consumer.addAndGet(-missed);
            if (missed == 0) {
                break;
            } else {
                continue;
            }
        }
    }

    @Override
    public void onNext(T t) {
        int tc = tailCount;
        // When the tail is full, a new node of the same capacity (tc equals bufferSize) is linked
        // after it through the volatile next.
        if (tc == bufferSize) {
            Node<T> n = new Node<T>(tc);
            n.values[0] = t;
            tailCount = 1;
            tail.next = n;
            tail = n;
        } else {
            tail.values[tc] = t;
            tailCount = tc + 1;
        }
        producerIndex++;
        for (CacheSubscriber<T> consumer : subscribers.get()) {
            drain(consumer);
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        // ignored
    }

    /**
     * The inherited integer is drain's work counter; emitted, node and index are touched only by
     * the thread that currently runs drain.
     */
    static final class CacheSubscriber<T> extends AtomicInteger  implements Disposable {
        final SourceObserver<? super T> downstream;
        final ReplayCacheSubject<T> parent;

        volatile boolean cancelled;

        long emitted;

        Node<T> node;

        int index;

        CacheSubscriber(SourceObserver<? super T> actual, ReplayCacheSubject<T> parent) {
            this.downstream = actual;
            this.parent = parent;
            this.node = parent.head;
        }

        @Override
        public void dispose() {
            // Marks the subscriber cancelled so a running drain drops its node reference, then
            // removes it from the parent's array.
            if (!cancelled) {
                cancelled = true;
                parent.removeSubscriber(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return cancelled;
        }
    }

    /**
     * A fixed-capacity chunk of the cache; next is volatile so a new node is visible to draining
     * threads.
     */
    static final class Node<T> {

        final T[] values;

        volatile Node<T> next;

        @SuppressWarnings("unchecked")
        Node(int capacityHint) {
            this.values = (T[])new Object[capacityHint];
        }
    }

}
