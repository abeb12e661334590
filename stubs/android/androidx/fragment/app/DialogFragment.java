/* Stand-in for androidx.fragment (not served here): only the members the app calls. */
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

/** A fragment shown in its own Dialog: the dialog shows while the fragment is started. */
public class DialogFragment extends Fragment {
    public static final int STYLE_NO_TITLE = 1;

    private int style;
    private int theme;
    private Dialog dialog;

    public void setStyle(int style, int theme) {
        this.style = style;
        this.theme = theme;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), theme);
    }

    /** Adds this fragment to the manager; the dialog shows once the fragment is started. */
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        dismissInternal();
    }

    public void dismissAllowingStateLoss() {
        dismissInternal();
    }

    private void dismissInternal() {
        if (dialog != null) dialog.dismiss();
        if (isAdded()) getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dialog = onCreateDialog(savedInstanceState);
        if (style == STYLE_NO_TITLE) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getView() != null) dialog.setContentView(getView());
        dialog.setOwnerActivity(getActivity());
        // Closing the dialog (back, cancel) removes the fragment.
        dialog.setOnDismissListener(d -> dismissInternal());
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        dialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        dialog = null;
    }
}
