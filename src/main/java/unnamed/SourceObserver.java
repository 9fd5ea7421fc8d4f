package unnamed;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Expected order is onSubscribe first, then any number of onNext, then at most one of onError or
 * onComplete.
 */
public interface SourceObserver<T> {

    /**
     * Provides the SourceObserver with the means of disposing the
     * connection with the source.
     * @param d
     *            the Disposable instance whose {@link Disposable#dispose()} can
     *            be called to cancel the connection
     */
    void onSubscribe(Disposable d);

    /**
     * Provides the SourceObserver with a new item to observe.
     *
     * @param t
     *            the item emitted by the source
     */
    void onNext(T t);

    /**
     * Notifies the {@link SourceObserver} that the source has experienced an error condition.
     *
     * @param e
     *            the exception encountered by the source
     */
    void onError(Throwable e);

    /**
     * Notifies the {@link SourceObserver} that the source has finished sending notifications.
     */
    void onComplete();
}
