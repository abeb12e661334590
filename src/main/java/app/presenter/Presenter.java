/*
 * Presenter contract to attach a view, start, and destroy.
 */
package app.presenter;

import app.mvp.MvpView;

public interface Presenter {

    void destroy();

    void attachView(MvpView adView);

    void start();
}
