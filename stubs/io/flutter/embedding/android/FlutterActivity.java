// Stands in for the Flutter engine: io.flutter.embedding.android.FlutterActivity. It makes a
// FlutterEngine (which registers the plugins), attaches the engine's ActivityAware plugins to
// itself, forwards onNewIntent and onRequestPermissionsResult to their listeners, and is a
// LifecycleOwner whose Lifecycle follows the activity. It shows no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getActivityControlSurface().attachToActivity(this, lifecycle);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getActivityControlSurface().detachFromActivity();
        flutterEngine.destroy();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.getActivityControlSurface().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Public here (protected in Flutter) so that tests reach the activity's engine.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Brings each observer to the activity's state one event at a time, as androidx's registry
     * does (lifecycle-runtime is AAR-only).
     */
    private static final class ActivityLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final Map<LifecycleObserver, ObserverState> observers = new LinkedHashMap<>();
        private State state = State.INITIALIZED;

        ActivityLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            var observerState = new ObserverState(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
            if (observers.putIfAbsent(observer, observerState) == null) {
                sync(observer, observerState);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void handleLifecycleEvent(Event event) {
            state = event.getTargetState();
            for (var entry : new ArrayList<>(observers.entrySet())) {
                sync(entry.getKey(), entry.getValue());
            }
        }

        private void sync(LifecycleObserver observer, ObserverState observerState) {
            while (observers.get(observer) == observerState && observerState.state != state) {
                var event = observerState.state.compareTo(state) < 0
                        ? Event.upFrom(observerState.state) : Event.downFrom(observerState.state);
                observerState.state = event.getTargetState();
                observerState.observer.onStateChanged(owner, event);
            }
        }

        private static final class ObserverState {
            final LifecycleEventObserver observer;
            State state;

            ObserverState(LifecycleObserver observer, State state) {
                this.observer = Lifecycling.lifecycleEventObserver(observer);
                this.state = state;
            }
        }
    }
}
