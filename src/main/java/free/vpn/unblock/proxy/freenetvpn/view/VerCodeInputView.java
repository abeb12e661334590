/*
 * Holds one EditText, made in the constructor to fill the layout's width. initInput must run
 * before digit-only input, the CODE_LENGTH limit and change reports take effect. Callers read the
 * trimmed text and check completeness by its length. Text set from code also passes through the
 * watcher.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Input of an emailed verification code: one field of CODE_LENGTH digits.
 */
public class VerCodeInputView extends LinearLayout {

    /**
     * Serves both as the input filter's limit and as the completeness test.
     */
    public static final int CODE_LENGTH = 6;

    private final EditText input;
    private OnTextChangedListener listener;

    public VerCodeInputView(Context context) {
        this(context, null);
    }

    public VerCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        // With an id of its own, the framework can save and restore the field's text.
        input.setId(generateViewId());
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Digits only, at most CODE_LENGTH of them; every change goes to the listener.
     */
    public void initInput() {
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        input.setGravity(Gravity.CENTER);
        input.setLetterSpacing(0.5f);
        // Each call adds another watcher, so calling initInput twice reports each change twice.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is read at change time, so one set later still gets later changes;
                // until then changes go nowhere.
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
    }

    public boolean isInputComplete() {
        // "123456" is complete and "12345" is not; the length is taken after trimming.
        return getEditContent().length() == CODE_LENGTH;
    }

    public String getEditContent() {
        return input.getText().toString().trim();
    }

    public void setText(String text) {
        // Once initInput has run, this text passes the length filter and reaches the listener
        // through afterTextChanged.
        input.setText(text);
    }

    public void setTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTextChangedListener {
        void onTextChanged(String value);
    }
}
