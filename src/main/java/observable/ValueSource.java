package observable;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value that subscribers follow: each subscriber gets the current value at once and then every
 * change. Values are set and delivered on the main thread; a set from another thread is posted
 * there.
 */
public class ValueSource<T> {
    /**
     * Names one subscription, so it can be ended again.
     */
    public static final class Token {
    }

    public interface Callback<T> {
        void onValue(T value);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Token, Callback<T>> subscribers = new LinkedHashMap<>();
    private T value;

    public ValueSource(T initialValue) {
        value = initialValue;
    }

    public void set(T newValue) {
        onMain(() -> {
            value = newValue;
            for (Callback<T> callback : new ArrayList<>(subscribers.values())) {
                callback.onValue(newValue);
            }
        });
    }

    public void subscribe(Token token, Callback<T> callback) {
        onMain(() -> {
            subscribers.put(token, callback);
            callback.onValue(value);
        });
    }

    public void unsubscribe(Token token) {
        onMain(() -> subscribers.remove(token));
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
