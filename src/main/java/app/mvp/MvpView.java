package app.mvp;

/**
 * Marker for a view that a presenter is attached to.
 */
public interface MvpView {
}
