/*
 * Blocking subscriber that keeps only the latest onNext item; an error clears that item, stores
 * the throwable and counts down.
 */
package unnamed;

public final class LastValueSubscriber<T> extends BlockingSubscriber<T> {

    @Override
    public void onNext(T item) {
        this.value = item;
    }

    @Override
    public void onError(Throwable throwable) {
        this.value = null;
        this.error = throwable;
        countDown();
    }
}
