// Stand-in for androidx.lifecycle.LiveData (lifecycle-livedata-core, served only as an AAR).
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a value that is set on the main thread and handed to its observers there. An observer
 * added with observe(owner, ...) gets values while its owner is at least STARTED, catches up
 * with the latest value when the owner starts again, and is removed when the owner is destroyed.
 * An observer added with observeForever always gets them.
 */
public abstract class LiveData<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Observer<? super T>, Binding> bindings = new LinkedHashMap<>();
    private T value;
    private int version;

    public LiveData() {
    }

    public LiveData(T value) {
        this.value = value;
        version = 1;
    }

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("setValue must be called on the main thread");
        }
        this.value = value;
        version++;
        for (Binding binding : new ArrayList<>(bindings.values())) {
            binding.deliver();
        }
    }

    /**
     * Each call posts its own setValue, so every posted value reaches the observers in turn.
     * androidx LiveData keeps only the latest pending value and drops the earlier posts.
     */
    protected void postValue(T value) {
        mainHandler.post(() -> setValue(value));
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        Lifecycle lifecycle = owner.getLifecycle();
        // An observer that is already present makes this return silently, even under another
        // owner. androidx LiveData throws IllegalArgumentException for a different owner and also
        // requires the main thread here.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED || bindings.containsKey(observer)) {
            return;
        }
        OwnerBinding binding = new OwnerBinding(lifecycle, observer);
        bindings.put(observer, binding);
        lifecycle.addObserver(binding);
    }

    public void observeForever(Observer<? super T> observer) {
        // An observer already bound to an owner makes this return silently, where androidx
        // LiveData throws IllegalArgumentException.
        if (bindings.containsKey(observer)) {
            return;
        }
        Binding binding = new Binding(observer);
        bindings.put(observer, binding);
        binding.deliver();
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = bindings.remove(observer);
        if (binding != null) {
            binding.detach();
        }
    }

    private class Binding {
        final Observer<? super T> observer;
        int seenVersion;

        Binding(Observer<? super T> observer) {
            this.observer = observer;
        }

        boolean isActive() {
            return true;
        }

        void deliver() {
            if (isActive() && seenVersion < version) {
                seenVersion = version;
                observer.onChanged(value);
            }
        }

        void detach() {
        }
    }

    private class OwnerBinding extends Binding implements LifecycleEventObserver {
        final Lifecycle lifecycle;

        OwnerBinding(Lifecycle lifecycle, Observer<? super T> observer) {
            super(observer);
            this.lifecycle = lifecycle;
        }

        @Override
        boolean isActive() {
            return lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
            } else {
                deliver();
            }
        }

        @Override
        void detach() {
            lifecycle.removeObserver(this);
        }
    }
}
