package scope;

import androidx.lifecycle.LifecycleOwner;

/**
 * The lifecycle scope that observations made for an owner live in: the owner's own lifecycle.
 */
public final class Scopes {
    private Scopes() {
    }

    public static LifecycleOwner of(LifecycleOwner owner) {
        return owner;
    }
}
