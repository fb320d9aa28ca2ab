package app.core;

/**
 * The type NullCallback's constructor takes; it calls nothing on it.
 */
public interface Component {
}
