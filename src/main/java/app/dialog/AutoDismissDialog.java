/*
 * Shows a one-line message in a strip across the top of the screen, sized to the status-bar
 * height, and dismisses it 2 seconds after each show. The setters return the dialog, so a message
 * can be set and shown in one chain.
 */
package app.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import free.vpn.unblock.proxy.freenetvpn.R;

public class AutoDismissDialog extends AppCompatDialog {

    private Context context;
    private View contentView;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the dialog; that thread must have a looper.
     */
    private Handler handler = new Handler();

    public AutoDismissDialog(@NonNull Context context) {
        this(context, R.style.Theme_AutoDismissDialog);
    }

    public AutoDismissDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        contentView = View.inflate(context, R.layout.dialog_auto_dismiss, null);
        setContentView(contentView);
        applyWindowLayout();
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        // Removing the decor padding lets the strip reach both screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) context.getResources().getDimension(R.dimen.common_status_bar_height);
        layoutParams.gravity = Gravity.TOP;
        window.setAttributes(layoutParams);
    }

    public AutoDismissDialog setMessageRes(int messageRes) {
        TextView message = contentView.findViewById(R.id.text_message);
        message.setText(context.getString(messageRes));
        return this;
    }

    public AutoDismissDialog setMessage(String text) {
        TextView message = contentView.findViewById(R.id.text_message);
        message.setText(text);
        return this;
    }

    @Override
    public void show() {
        super.show();
        // Scheduled after super.show() so the 2000 ms delay counts from when the dialog is on
        // screen.
        handler.postDelayed(this::dismiss, 2000);
    }
}
