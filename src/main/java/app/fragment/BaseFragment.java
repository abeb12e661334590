package app.fragment;

import app.common.ContextUtils;
import app.lifecycle.AppHolder;

import app.util.Logger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /* package */volatile Context appContext = AppHolder.getApplication();

    /**
     * Fills appContext only while it is still null, so the first non-null context wins and later
     * calls, onAttach included, do nothing.
     */
    void attachAppContext(Context appContext) {
        if (appContext == null) return;
        if (this.appContext != null) return;

        Logger.debug("BaseF", "Fragment: %s, AppContext: %s", this, appContext);

        this.appContext = ContextUtils.getContext(appContext);
    }

    protected boolean firstShow = true;

    protected boolean viewCreated = false;

    public void onLazyLoad() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // viewCreated is set before onLazyLoad so subclasses can rely on it; firstShow stays true
        // during the first onLazyLoad and is false afterwards.
        viewCreated = true;
        onLazyLoad();
        firstShow = false;
    }

    @Override
    public void onAttach(Context context) {
        // Passes the application context, not the activity, so the stored context does not hold
        // the activity.
        attachAppContext(context.getApplicationContext());
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flags after recreation, so onLazyLoad sees the saved firstShow state.
        if (savedInstanceState != null) {
            firstShow = savedInstanceState.getBoolean("isFirstShow", firstShow);
            viewCreated = savedInstanceState.getBoolean("isViewCreated", viewCreated);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout of the fragment
        return inflater.inflate(getLayoutId(), container, false);
    }

    public abstract int getLayoutId();

    public void showDialog() {
    }

    /**
     * Back pressed while this page is shown (the host routes it here). By default the page's
     * dialog is shown.
     */
    public void onBackPressed() {
        showDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the flags, so a recreated view is treated as a first show again.
        viewCreated = false;
        firstShow = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstShow", firstShow);
        outState.putBoolean("isViewCreated", viewCreated);
    }
}
