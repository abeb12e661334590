/*
 * Shows an AlertDialog built from a custom layout with a title, a message and two text buttons.
 * Both buttons share one handler that runs the listener registered for the clicked button, if any,
 * and then dismisses the dialog. The setters only write into the inflated views, so they work at
 * any time after construction.
 */
package ui.server;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import free.vpn.unblock.proxy.freenetvpn.R;

public class ConfirmDialog extends AlertDialog {
    
    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * One handler for both buttons; it tells them apart by view id.
     */
    private View.OnClickListener buttonClickListener = this::onButtonClick;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    
    public ConfirmDialog(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.dialog_alert, null);
        titleView = view.findViewById(R.id.dialog_title);
        messageView = view.findViewById(R.id.dialog_message);
        positiveButton = view.findViewById(R.id.dialog_positive);
        positiveButton.setOnClickListener(buttonClickListener);
        negativeButton = view.findViewById(R.id.dialog_negative); 
        negativeButton.setOnClickListener(buttonClickListener);
        setView(view);
    }

    private void onButtonClick(View v) {
        if (v.getId() == R.id.dialog_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        } else if (v.getId() == R.id.dialog_negative) {
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        }
        // Runs after any listener, so every button click closes the dialog whether or not a
        // listener was set.
        dismiss();
    }
    
    /**
     * Writes into the layout's title view rather than the dialog's built-in title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
    
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
    
    public void setNegativeButton(String label, View.OnClickListener listener) {
        // A null or empty label hides the negative button; the text and listener are still stored.
        if (TextUtils.isEmpty(label)) {
            negativeButton.setVisibility(View.GONE);
        }
        negativeButton.setText(label);
        negativeListener = listener;
    }
    
    public void setPositiveButton(String label, View.OnClickListener listener) {
        positiveButton.setText(label);
        positiveListener = listener;
    }
}
