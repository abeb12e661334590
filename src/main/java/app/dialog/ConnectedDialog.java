/*
 * Shows a full-width dialog that reports a connection with a title, a subtitle and an elapsed time
 * in hours, minutes and seconds. Callers fill it through setInfo, and the close button only
 * dismisses it.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.concurrent.TimeUnit;

public class ConnectedDialog extends AppCompatDialog implements View.OnClickListener {

    private Context context;

    private TextView titleView;
    private TextView subtitleView;
    private TextView timeView;
    private TextView closeButton;

    public ConnectedDialog(@NonNull Context context) {
        this(context, R.style.FullScreenDialog);
    }

    public ConnectedDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        setContentView(R.layout.dialog_connected);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        titleView = findViewById(R.id.text_title);
        subtitleView = findViewById(R.id.text_subtitle);
        timeView = findViewById(R.id.text_duration);
        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * timestamp is treated as a duration in milliseconds and is split by subtracting each whole
     * unit in turn. Example: 3723000 ms gives 1 hour, leaving 123000 ms, then 2 minutes, leaving
     * 3000 ms, then 3 seconds, so 1, 2 and 3 are passed to the hhmmss_colon format. Hours do not
     * wrap, so 90000000 ms yields 25.
     */
    public void setInfo(String title, String subtitle, long timestamp) {
        titleView.setText(title);
        subtitleView.setText(subtitle);

        long hours = TimeUnit.MILLISECONDS.toHours(timestamp);
        timestamp -= (hours * 3600 * 1000);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timestamp);
        timestamp -= (minutes * 60 * 1000);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timestamp);
        timeView.setText(String.format(context.getString(R.string.hhmmss_colon), hours, minutes, seconds));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_close){
            dismiss();
        }
    }
}
