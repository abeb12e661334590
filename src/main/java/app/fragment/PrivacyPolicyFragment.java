/*
 * Runs the privacy consent screen: it shows the policy slogan with two tappable labels that open
 * the terms and policy pages, and handles the agree and disagree buttons. Agreeing stores two
 * consent flags, runs the application's post-consent setup, marks launch complete, tells the host
 * MainActivity and logs an event. Disagreeing, or pressing back through the base class's
 * onBackPressed, shows an exit dialog. That dialog is created on first use and reused afterwards.
 */
package app.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;

import app.dialog.ExitDialog;
import app.lifecycle.AppVisibilityTracker;
import app.support.AppPrefStore;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.PrivacyPolicyActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import java.util.HashMap;
import java.util.Map;

public class PrivacyPolicyFragment extends BaseFragment implements View.OnClickListener {

    ExitDialog dialog;

    /**
     * Passes the given context to attachAppContext, which keeps it only when the fragment has no
     * context yet and the value is not null.
     */
    public static PrivacyPolicyFragment newInstance(Context context) {
        PrivacyPolicyFragment f = new PrivacyPolicyFragment();
        f.attachAppContext(context);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_privacy;
    }

    @Override
    public void showDialog() {
        if (dialog == null) {
            // Created on first show and kept, so repeated back presses reuse one dialog instance.
            dialog = new ExitDialog(getActivity());
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_agree) {
            // The whole agree path is skipped when the fragment is no longer attached to an
            // activity.
            Activity ac = getActivity();
            if (ac != null) {
                AppPrefStore.putBoolean(getContext(), "key_policy_agreed", true);
                AppPrefStore.putBoolean(getContext(), "key_agreed_policy", true);
                Application application = ac.getApplication();
                // If the application is not AppContext, the exception stops the flow after both
                // flags are already stored, so launch is not marked complete.
                if (application instanceof AppContext) {
                    ((AppContext) application).initAfterPolicyAgreed();
                } else {
                    throw new IllegalStateException("baseApp is not AppContext. Dot known why!");
                }
                AppVisibilityTracker.getInstance().markLaunchComplete();
                if (getActivity() != null) {
                    // The cast requires the host to be MainActivity; any other host throws
                    // ClassCastException here.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.onPolicyAgreed();

                    Map map = new HashMap<>(8);
                    map.put("source", "launch");
                    VpnAgent.getInstance(mainActivity).logEvent("vpn_0_launch", map);
                }
            }
        } else if (id == R.id.btn_disagree) {
            if (dialog == null) {
                dialog = new ExitDialog(getActivity());
            }
            dialog.show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String rawMsg = getString(R.string.privacy_policy_slogan);
        final String tsMark = getString(R.string.terms_of_service);
        final String ppMark = getString(R.string.privacy_policy);
        String coreMsg = rawMsg;
        // The first %s receives the privacy label and the second the terms label: "Read %s and %s"
        // with "Privacy" and "Terms" becomes "Read Privacy and Terms".
        if (!TextUtils.isEmpty(coreMsg) && coreMsg.contains("%s")) {
            coreMsg = String.format(coreMsg, ppMark, tsMark);
        }

        int beginOfPP = 0;
        int endOfPP = 0;

        // Only the first occurrence of each label is linked; a label absent from the text leaves
        // both bounds at 0, so no span is added.
        if (coreMsg.contains(ppMark)) {
            beginOfPP = coreMsg.indexOf(ppMark);
            endOfPP = beginOfPP + ppMark.length();
        }

        int beginOfTS = 0;
        int endOfTS = 0;
        if (coreMsg.contains(tsMark)) {
            beginOfTS = coreMsg.indexOf(tsMark);
            endOfTS = beginOfTS + tsMark.length();
        }

        SpannableString spannableString = new SpannableString(coreMsg);
        // An end of 0 counts as not found; a label at the very start of the text still gets a link.
        if (beginOfTS >= 0 && endOfTS > 0) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    PrivacyPolicyActivity.openTerms(getActivity());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws the link in a fixed colour without the default underline.
                    ds.setColor(Color.parseColor("#FFD8C66E"));
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(clickableSpan, beginOfTS, endOfTS, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (beginOfPP >= 0 && endOfPP > 0) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    PrivacyPolicyActivity.openPrivacyPolicy(getActivity());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#FFD8C66E"));
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(clickableSpan, beginOfPP, endOfPP, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView textView = view.findViewById(R.id.tv_policy);
        // A transparent highlight keeps a tapped link from showing a coloured selection block.
        textView.setHighlightColor(0);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);

        view.findViewById(R.id.btn_agree).setOnClickListener(this);
        view.findViewById(R.id.btn_disagree).setOnClickListener(this);
        // Keeps the scrollbar visible so users can see the text scrolls, and the movement method
        // makes that TextView scroll by touch.
        view.findViewById(R.id.tv_policy_cm).setScrollbarFadingEnabled(false);
        ((TextView) view.findViewById(R.id.tv_policy_cm)).setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
