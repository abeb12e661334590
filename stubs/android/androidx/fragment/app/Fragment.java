/* Stand-in for androidx.fragment (not served here): only the members the app calls. */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, STARTED = 3, RESUMED = 4;

    int state = INITIALIZING;
    boolean added;
    int containerId;
    String tag;
    private FragmentActivity host;
    private ViewGroup container;
    private View view;
    private Bundle arguments;

    /** One step up, in Android's order; the state is set before the callbacks run. */
    void moveUp(FragmentActivity activity) {
        switch (state++) {
            case INITIALIZING:
                host = activity;
                onAttach(activity);
                // Each callback here gets a null savedInstanceState, and onSaveInstanceState is
                // never called, unlike androidx, which saves a fragment's state and passes it back
                // when the fragment is recreated.
                onCreate(null);
                break;
            case CREATED:
                container = containerId == 0 ? null : (ViewGroup) activity.findViewById(containerId);
                view = onCreateView(activity.getLayoutInflater(), container, null);
                if (view != null) {
                    if (container != null) container.addView(view);
                    onViewCreated(view, null);
                }
                onActivityCreated(null);
                break;
            case VIEW_CREATED:
                onStart();
                break;
            default:
                onResume();
        }
    }

    /** One step down, in Android's order. */
    void moveDown() {
        switch (state--) {
            case RESUMED:
                onPause();
                break;
            case STARTED:
                onStop();
                break;
            case VIEW_CREATED:
                onDestroyView();
                if (view != null && container != null) container.removeView(view);
                view = null;
                container = null;
                break;
            default:
                onDestroy();
                onDetach();
                host = null;
        }
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        // With no host this throws NullPointerException, and so does getString; androidx throws
        // IllegalStateException for a fragment that is not attached to a context.
        return host.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public View getView() {
        return view;
    }

    public final boolean isAdded() {
        return host != null && added;
    }

    public final boolean isVisible() {
        return isAdded() && view != null && view.getWindowToken() != null && view.getVisibility() == View.VISIBLE;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult, with this request code. */
    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
