package app.contract;

import app.presenter.Presenter;

/**
 * What the home screen asks of its presenter.
 */
public interface HomePresenter extends Presenter {

    /** True when the presenter consumes Back (a banned user). */
    boolean handleBackPressed();

    /** On leaving by Back: the exit ad, if one is ready; true when it is shown. */
    boolean onExit();

    /** Home opened while the VPN is already connected. */
    void onAlreadyConnected();

    /** True when the connect must not start (a banned user). */
    boolean interceptConnect();

    /** Asks for a connect once the server list is ready (connect when the app starts). */
    void checkAutoConnect();

    void onResume();

    void onStop();
}
