/*
 * Keeps the presenter's view behind a weak reference, so holding the presenter does not keep the
 * view alive; getView and isViewAttached treat a cleared or collected view as absent.
 */
package app.presenter;

import app.mvp.MvpView;

import java.lang.ref.WeakReference;

public abstract class BasePresenter implements Presenter {

    private WeakReference viewRef;

    @Override
    public void destroy() {
        // A collected view leaves viewRef set, but getView already returns null for it.
        if (isViewAttached()) {
            clearView();
        }
    }

    @Override
    public void attachView(MvpView view) {
        viewRef = new WeakReference(view);
    }

    public void clearView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    public MvpView getView() {
        return viewRef == null ? null : (MvpView) viewRef.get();
    }

    public final boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    @Override
    public void start() {

    }
}
