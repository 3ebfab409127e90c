/*
 * Stand-in for GeckoView's GeckoResult (the browser engine is not rebuilt here): a value or an
 * error that is known when the result is made, handed to the consumers at once.
 */
package org.mozilla.geckoview;

public class GeckoResult<T> {

    public interface Consumer<T> {
        void accept(T t);
    }

    private final T value;
    private final Throwable exception;

    private GeckoResult(T value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value, null);
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        return new GeckoResult<>(null, exception);
    }

    public T poll() throws Throwable {
        if (exception != null) {
            throw exception;
        }
        return value;
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onException) {
        if (exception == null) {
            onValue.accept(value);
        } else {
            onException.accept(exception);
        }
    }
}
