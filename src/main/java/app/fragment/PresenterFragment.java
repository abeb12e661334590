/*
 * Base fragment that builds its presenter on the first getPresenter call and attaches this view to
 * it. onDestroyView destroys and drops the presenter, so the next access builds a new one.
 */
package app.fragment;

import android.content.Context;

import app.mvp.MvpView;
import app.presenter.Presenter;

public abstract class PresenterFragment<P extends Presenter> extends BaseFragment implements MvpView {
    private Presenter presenter;

    protected Presenter getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
            presenter.attachView(this);
        }
        return presenter;
    }

    public abstract Presenter createPresenter();

    /**
     * Falls back to appContext once the fragment is detached.
     */
    public Context getSafeContext() {
        return getContext() == null ? appContext : getContext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }
}
