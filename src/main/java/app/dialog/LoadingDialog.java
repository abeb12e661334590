/*
 * Shows the loading layout in a full-width window whose height follows its content. It has no
 * behaviour beyond construction; callers show and dismiss it, as TestServerDialog does while a
 * latency test runs.
 */
package app.dialog;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import free.vpn.unblock.proxy.freenetvpn.R;

public class LoadingDialog extends AppCompatDialog {

    private TextView messageView;

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.FullScreenDialog);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
        // Looked up after setContentView, since findViewById finds nothing before a layout is set.
        messageView = findViewById(R.id.text_loading);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

}
