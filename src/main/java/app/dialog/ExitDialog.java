/*
 * Asks the user to confirm leaving. The left button closes the dialog and finishes the owner
 * activity, while the right button only closes it. Outside touches and the back key are both
 * ignored, so the user has to press one of the two buttons.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import free.vpn.unblock.proxy.freenetvpn.R;

public class ExitDialog extends AppCompatDialog implements View.OnClickListener {

    public ExitDialog(@NonNull Context ctx) {
        this(ctx, R.style.FullScreenDialog);
    }

    public ExitDialog(@NonNull Context ctx, int themeResId) {
        super(ctx, themeResId);
        if (ctx instanceof Activity) {
            setOwnerActivity((Activity) ctx);
        }
        // Outside touches do not cancel the dialog, which pairs with the empty onBackPressed
        // below.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_disconnecting);
        findViewById(R.id.button_left).setOnClickListener(this);
        findViewById(R.id.button_right).setOnClickListener(this);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_left) {
            dismiss();
            // Needs an owner activity, which is set only when the dialog was built from an
            // Activity context.
            getOwnerActivity().finish();
        } else if (id == R.id.button_right) {
            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
    }
}
