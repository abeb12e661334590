/*
 * Shows a five-star rating dialog whose layout, texts and flow come from a RateConfig applied
 * before the view is created, under a template numbered 1 to 6. After onResume plays a staggered
 * star entry animation, a dot animates from itself toward the fifth star in a repeating loop, and
 * the paused and dismissed flags end that loop. A star tap logs analytics and may first swap in a
 * double-check prompt. Comparing the count with ratingThreshold then decides whether the store
 * listing opens, a feedback panel shows, or feedback is reported and the dialog dismissed.
 * Template 6 fills stars one by one through StarBounceTask, StarBounceListener and
 * HighlightRunnable, which read starViews, starCheckedRes and lottieView directly.
 */
package app.rate;

import analytics.Analytics;
import app.common.MiscUtils;
import app.util.DeviceUtils;
import co.mellevel.lib.rate.util.AnimUtil;
import co.mellevel.lib.rate.util.PrefUtil;
import co.mellevel.lib.rate.util.RateUtils;
import rateconfig.RateConfig;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RateDialogFragment extends DialogFragment {
    /**
     * The template numbers applyConfig accepts; any other configured template value leaves the
     * current template unchanged.
     */
    public static final int[] STAR_LEVELS = {1, 2, 3, 4, 5, 6};

    private RelativeLayout rateAreaView, feedbackAreaView;
    private TextView rateTitleView, rateDescView, rateButton;
    private TextView feedbackButtonView;
    private TextView feedbackTitleView;
    private ImageView dotView, closeView, closeFeedbackView;
    /**
     * Package-visible because StarBounceTask, StarBounceListener and HighlightRunnable index into
     * it; onViewCreated fills it with exactly five views.
     */
    ImageView[] starViews;

    /**
     * Bound only for template 6, so it stays null for other layouts and HighlightRunnable checks
     * for that.
     */
    LottieAnimationView lottieView;
    private LinearLayout feedbackLayout, starsLayout;
    private View rootView, titleBarView;

    private int layoutRes = R.layout.fragment_rate_template2;
    /**
     * Read by StarBounceListener when each star's bounce starts; onResume replaces it per template
     * before the entry animation.
     */
    int starCheckedRes = R.drawable.ic_star_checked_tmpl2;
    private int starNormalRes = R.drawable.ic_star_normal_tmpl1;
    /**
     * When set, a low rating shows the in-dialog feedback panel instead of reporting feedback and
     * dismissing.
     */
    private boolean useCustomFlow;

    /**
     * The dot animator set reused across pulse runs while the measured dot-to-star offset stays
     * the same.
     */
    private AnimatorSet currentAnimator;
    /**
     * Holds the entry animators so resetStarViews can cancel them; cleared there.
     */
    private List<Animator> animators = new ArrayList<>(5);
    private Handler handler = new Handler();
    private RateListener listener;

    private boolean hasDoubleCheck;
    private ArrayList doubleCheckStars;
    private String titleText, descText, sureText, cancelText, feedbackTitleText,
            feedbackDescText, feedbackButtonText, doubleCheckTitle, doubleCheckDesc;

    private Context activity;
    /**
     * Counts finished entry animations; the fifth end, seen while it reads 4, schedules the
     * follow-up animation.
     */
    private int animEndCount = 0;
    /**
     * Set once the entry animation has been started, so a later onResume restarts only the pulse.
     */
    private boolean animStarted = false;
    private String source = "default";
    private int template = 2;
    /**
     * Offsets used to build currentAnimator, compared on each pulse to decide whether to rebuild
     * it.
     */
    private float lastOffsetX, lastOffsetY;
    /**
     * A star count strictly greater than this opens the store; with the default 4, only five stars
     * do.
     */
    private int ratingThreshold = 4;
    /**
     * Passed to ACDataActivity as "back_seconds_limit".
     */
    private int backSecondsLimit = 20;
    private ArrayList reviewTags = new ArrayList<>();
    private boolean rateMode = true;    // true: the feedback button reports feedback; false: it opens the store
    /**
     * Bottom of the description view in screen pixels, measured once for templates 4 and 5 and
     * then cached.
     */
    private int feedbackOffset = 0;
    private int selectedStars = 0;
    /**
     * Set by every click routed through clickListener; it ends the pulse loop and makes onStart
     * dismiss the dialog.
     */
    private boolean dismissed = false;

    /**
     * True after the double-check prompt has replaced the title and description, so the prompt
     * appears at most once.
     */
    private boolean doubleCheckShown;
    /**
     * Runs one pulse of the dot and reposts itself 600 ms after each pulse ends. It stops once the
     * fragment is paused or dismissed.
     */
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            if (dismissed)
                return;

            if (paused)
                return;

            // measure the dot and the fifth star, then move the dot between them
            final Rect dotRect = new Rect();
            dotView.getGlobalVisibleRect(dotRect);
            final Rect starRect = new Rect();
            starViews[4].getGlobalVisibleRect(starRect);
            int scrX = starRect.centerX();
            int scrY = starRect.centerY();
            // A zero centre means the views have not been laid out yet, so the run retries every
            // 100 ms until both rects are measured.
            if (dotRect.centerX() == 0 || dotRect.centerY() == 0 || scrX == 0 || scrY == 0) {
                handler.postDelayed(pulseRunnable, 100);
                return;
            }

            // The offset runs from the star to the dot. For example, a dot at (900, 400) and a
            // star at (700, 600) give (200, -200).
            final float dotRectX2scr = (dotRect.centerX() - scrX);
            final float dotRectY2scr = (dotRect.centerY() - scrY);
            // reset animation state
            resetStarAnim();
            dotView.setVisibility(View.VISIBLE);
            // resetStarAnim above removes listeners before cancelling, so the cancel cannot fire
            // the end callback that reposts this runnable. The set is rebuilt only when the
            // offsets differ from the last run.
            if (currentAnimator == null || lastOffsetX != dotRectX2scr ||
                    lastOffsetY != dotRectY2scr) {
                currentAnimator = AnimUtil.dotAnimatorSet(dotView,
                        dotRectX2scr, dotRectY2scr);
            }

            lastOffsetX = dotRectX2scr;
            lastOffsetY = dotRectY2scr;
            currentAnimator.start();
            // The listener is added after start on every run; resetStarAnim clears it before the
            // next run, so only one stays attached.
            currentAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the pulse ends normally, the dot is hidden and the next pulse is
                    // queued. When paused or dismissed, pending pulses are dropped instead.
                    if (dismissed)
                        handler.removeCallbacks(pulseRunnable);
                    else if (!paused) {
                        if (dotView != null)
                            dotView.setVisibility(View.INVISIBLE);

                        handler.postDelayed(pulseRunnable, 600);
                    } else
                        handler.removeCallbacks(pulseRunnable);
                }
            });
        }
    };

    /**
     * Handles the close buttons, the feedback button, the five stars and the template-1 rate and
     * cancel buttons. It sets dismissed before branching, so any click stops the pulse loop.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissed = true;
            final int vId = v.getId();
            if (vId == R.id.iv_close) {
                Analytics.logEvent(activity, "rate_close_rate_" + source);
                if (listener != null) {
                    listener.onCloseClicked();
                }
                dismissDialog();
            } else if (vId == R.id.iv_close_feedback) {
                Analytics.logEvent(activity, "rate_close_feedback_" + source);
                dismissDialog();
            } else if (vId == R.id.tv_feedback_btn) {
                // rateMode is set by animateFeedbackPanel; when false, this button has been
                // relabelled to sureText and opens the store.
                if (rateMode) {
                    Analytics.logEvent(activity, "rate_click_feedback_" + source);
                    if (listener != null) {
                        listener.onFeedbackClicked();
                    }
                    dismissDialog();
                } else {
                    SessionTracker.reset();
                    openRateGallery();
                }
            } else if (vId == R.id.iv_star1) {
                selectedStars = 1;
                onStarSelected(selectedStars);
            } else if (vId == R.id.iv_star2) {
                selectedStars = 2;
                onStarSelected(selectedStars);
            } else if (vId == R.id.iv_star3) {
                selectedStars = 3;
                onStarSelected(selectedStars);
            } else if (vId == R.id.iv_star4) {
                selectedStars = 4;
                onStarSelected(selectedStars);
            } else if (vId == R.id.iv_star5) {
                selectedStars = 5;
                onStarSelected(selectedStars);
            } else if (vId == R.id.tv_rate) {
                // Uses the star count from the last star tap; the rate button is enabled only
                // after onStarSelected runs.
                handleRate(selectedStars);
                if (listener != null) {
                    listener.onRateClicked();
                }
            } else if (vId == R.id.tv_cancel) {
                if (listener != null) {
                    listener.onCancelClicked();
                }
                dismissDialog();
            }
        }
    };

    /**
     * Cancels the dot animation and restores the dot's scale and translation. Listeners are
     * removed first, so the end callback does not reschedule the pulse. Nothing happens before the
     * first pulse has built currentAnimator.
     */
    private void resetStarAnim() {
        if (currentAnimator != null) {
            currentAnimator.removeAllListeners();
            currentAnimator.cancel();
            dotView.setScaleX(1.0f);
            dotView.setScaleY(1.0f);
            dotView.setTranslationX(0.0f);
            dotView.setTranslationY(0.0f);
            dotView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Template-1 rate button path. It mirrors the non-template-1 branches of onStarSelected, but
     * with a fixed 500 ms delay and no star redraw.
     */
    private void handleRate(int stars) {
        if (stars > ratingThreshold) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openRateGallery();
                }
            }, 500);
        } else if (useCustomFlow) {
            animateFeedbackPanel();
        } else if (RateUtils.shouldOpenStore(activity, reviewTags)) {
            SessionTracker.reset();
            openRateGallery();
        } else {
            if (listener != null) {
                listener.onFeedbackClicked();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, 500);
        }
    }

    /**
     * Records the tap, may show the double-check prompt, redraws the stars for the template, then
     * picks the same outcome as handleRate with template-specific delays.
     */
    private void onStarSelected(int stars) {
        // Stores the current show-attempt count under "count_click_star", tying the tap to the
        // attempt in which it happened.
        int tryedTimes = PrefUtil.getInt(activity, "rate_try_show_times");
        PrefUtil.applyInt(activity, "count_click_star", tryedTimes);
        dotView.setVisibility(View.GONE);

        HashMap<String, String> eventTagMap = new HashMap<>(4, 1.0f);
        eventTagMap.put("country", DeviceUtils.getCountry(activity));
        eventTagMap.put("user_type", MiscUtils.isNewUserWithin72Hours(activity) ? "New" : "Old");
        eventTagMap.put("start_num", String.valueOf(stars));
        eventTagMap.put("source", source);

        // Before the double-check prompt, every tap is logged as a main click; after it, only a
        // five-star tap is logged.
        if (!doubleCheckShown)
            Analytics.logEvent(activity, "rate_click_rate_main", eventTagMap);
        else {
            if (stars == 5) {
                Analytics.logEvent(activity, "double_check_click_5", eventTagMap);
            }
        }

        // Short-circuit order matters: hasDoubleCheck is tested before doubleCheckStars is read.
        // On the first matching tap, the method only swaps the texts and returns. The stars stay
        // unchanged, and the next tap goes through the normal path.
        if (!RateUtils.shouldOpenStore(activity, reviewTags) && !doubleCheckShown && hasDoubleCheck && doubleCheckStars.contains(stars)) {
            rateDescView.setText(doubleCheckDesc);
            rateTitleView.setText(doubleCheckTitle);
            AnimUtil.alphaInAnim(rateTitleView).start();
            AnimUtil.alphaInAnim(rateDescView).start();
            doubleCheckShown = true;

            // The show event is logged without the star count.
            eventTagMap.remove("start_num");
            Analytics.logEvent(activity, "double_check_show", eventTagMap);
            return;
        }

        if (rateButton != null) {
            rateButton.setEnabled(true);
        }


        for (int i = 0; i < starViews.length; i++) {
            if (template == 2 || template == 3
                    || template == 4
                    || template == 5) {
                // Each filled star gets the drawable named for the chosen count. For example,
                // three stars give ic_star3_tmpl2 on indexes 0 to 2 and the normal drawable on 3
                // and 4.
                starViews[i].setImageResource(stars > i ?
                        RateUtils.getDrawableId("ic_star" + stars + "_tmpl2", activity) : R.drawable.ic_star_normal_tmpl2);
            } else if (template == 1) {
                starViews[i].setImageResource(stars > i ? starCheckedRes : starNormalRes);
            } else if (template == 6) {
                // Above the threshold, template 6 hands all five views to fillStarsSequential
                // once, at index 0, instead of setting images directly.
                if (stars > ratingThreshold) {
                    if (i == 0) {
                        fillStarsSequential(stars);
                    }
                } else {
                    starViews[i].setImageResource(stars > i ? starCheckedRes : starNormalRes);
                }
            }
        }
        // Stored after the redraw; it holds the count from this tap.
        PrefUtil.applyInt(activity, "click_star_num", selectedStars);

        if (listener != null) {
            listener.onStarClicked(stars);
        }

        if (stars > ratingThreshold) {
            // Template 6 waits longer so the sequential bounce and highlight can play before the
            // store opens.
            int delay = template != 6 ? 800 : 1500;
            if (template == 6) {
                dotView.setVisibility(View.INVISIBLE);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openRateGallery();
                }
            }, delay);
        } else if (template == 1) {
            // do nothing, wait for user to click rate or cancel button
        } else if (useCustomFlow) {
            // Template 6 waits 1500 ms; other templates wait 10 ms, after giving rate_root_view a
            // 16 dp bottom padding.
            int delay = template != 6 ? 10 : 1500;
            if (template == 6) {
                dotView.setVisibility(View.INVISIBLE);
            } else {
                View rootLayout = rootView.findViewById(R.id.rate_root_view);
                if (rootLayout != null) {
                    rootLayout.setPadding(
                            rootLayout.getPaddingLeft(),
                            rootLayout.getPaddingTop(),
                            rootLayout.getPaddingRight(),
                            MiscUtils.dpToPx(activity, 16f)
                    );
                }
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateFeedbackPanel();
                }
            }, delay);
        } else if (RateUtils.shouldOpenStore(activity, reviewTags)) {
            // Resets SessionTracker before opening the store, as the feedback button does in store
            // mode.
            SessionTracker.reset();
            openRateGallery();
        } else {
            if (listener != null) {
                listener.onFeedbackClicked();
            }

            // Feedback is reported at once, while the dismissal waits 500 ms, or 1500 ms for
            // template 6.
            int delay = template != 6 ? 500 : 1500;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, delay);
        }
    }

    /**
     * dismissAllowingStateLoss lets the delayed runnables dismiss even after the state has been
     * saved. The listener is then told on each call.
     */
    private void dismissDialog() {
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Fades all five stars out. Only the last star's animator ends the step, which starts
     * playStarFadeIn 20 ms later if the dialog is still visible.
     */
    private void playTemplate4Anim() {
        for (int i = 0; i < starViews.length; i++) {
            Animator animator = AnimUtil.alphaOutAnim(starViews[i]);
            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    playStarFadeIn();
                                }
                            }
                        }, 20);
                    }
                });
            }

            animator.start();
        }
    }

    /**
     * Replaces each empty text with its string resource and picks the layout for the template. It
     * runs in onCreateView, so applyConfig must come earlier to take effect. The double-check
     * texts get no default.
     */
    private void applyTemplateDefaults() {
        if (TextUtils.isEmpty(titleText)) {
            titleText = getString(R.string.rate_title);
        }

        if (TextUtils.isEmpty(descText)) {
            descText = getString(R.string.rate_desc);
        }

        if (TextUtils.isEmpty(sureText)) {
            sureText = getString(R.string.rate_sure);
        }

        if (TextUtils.isEmpty(cancelText)) {
            cancelText = getString(R.string.rate_cancel);
        }

        if (TextUtils.isEmpty(feedbackTitleText)) {
            feedbackTitleText = getString(R.string.rate_fb_title);
        }

        if (TextUtils.isEmpty(feedbackDescText)) {
            feedbackDescText = getString(R.string.rate_fb_desc);
        }

        if (TextUtils.isEmpty(feedbackButtonText)) {
            feedbackButtonText = getString(R.string.rate_fb_text);
        }

        // Template 2 maps to the template1 layout and template 1 to the template2 layout. A
        // template outside 1 to 6 becomes 2.
        if (template == 2) {
            layoutRes = R.layout.fragment_rate_template1;
        } else if (template == 1) {
            layoutRes = R.layout.fragment_rate_template2;
        } else if (template == 3) {
            layoutRes = R.layout.fragment_rate_template3;
        } else if(template == 4) {
            layoutRes = R.layout.fragment_rate_template_monster;
        } else if (template == 5) {
            layoutRes = R.layout.fragment_rate_template_monster_dialog;
        } else if (template == 6) {
            layoutRes = R.layout.fragment_rate_template4;
        } else {
            template = 2;
            layoutRes = R.layout.fragment_rate_template1;
        }
    }

    private boolean isPositive(int value) {
        return value > 0;
    }

    private boolean hasText(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Must be called before the view is created, because the template, layout and texts are fixed
     * in onCreateView and onViewCreated. A null config changes nothing.
     */
    public void applyConfig(RateConfig config) {
        if (config == null) {
            return;
        }

        // For example, 7 or 0 leaves the template at its default of 2.
        int tmpTemplate = config.getTemplate();
        if (isPositive(tmpTemplate)) {
            for (int i = 0; i < STAR_LEVELS.length; i++) {
                if (STAR_LEVELS[i] == tmpTemplate) {
                    template = tmpTemplate;
                    break;
                }
            }
        }

        // Texts are overwritten only when the config value is non-empty, so the defaults from
        // applyTemplateDefaults still apply otherwise.
        if (hasText(config.getTitle())) {
            titleText = config.getTitle();
        }

        if (hasText(config.getDesc())) {
            descText = config.getDesc();
        }

        if (hasText(config.getSureText())) {
            sureText = config.getSureText();
        }

        if (hasText(config.getCancelText())) {
            cancelText = config.getCancelText();
        }

        // These four values are taken from the config unconditionally, unlike the texts and
        // numbers around them.
        useCustomFlow = config.isCustomFlow();

        if (hasText(config.getFeedbackTitle())) {
            this.feedbackTitleText = config.getFeedbackTitle();
        }

        if (hasText(config.getFeedbackDesc())) {
            feedbackDescText = config.getFeedbackDesc();
        }

        if (hasText(config.getFeedbackButtonText())) {
            feedbackButtonText = config.getFeedbackButtonText();
        }

        // Only a positive threshold or time limit replaces the defaults of 4 and 20.
        if (isPositive(config.getRatingThreshold())) {
            ratingThreshold = config.getRatingThreshold();
        }

        if (isPositive(config.getBackSecondsLimit())) {
            backSecondsLimit = config.getBackSecondsLimit();
        }

        reviewTags = config.getReviewTags();
        hasDoubleCheck = config.isDoubleCheckEnabled();

        if (hasText(config.getDoubleCheckTitle())) {
            doubleCheckTitle = config.getDoubleCheckTitle();
        }

        if (hasText(config.getDoubleCheckDesc())) {
            doubleCheckDesc = config.getDoubleCheckDesc();
        }

        doubleCheckStars = config.getDoubleCheckStars();
    }

    public void setListener(RateListener l) {
        this.listener = l;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog no title bar and a Holo light dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for the analytics, preference and intent calls that follow; later methods read
        // this field rather than calling getActivity again.
        activity = getActivity();

        // Runs before inflation because it sets layoutRes.
        applyTemplateDefaults();

        // inflate view
        rootView = inflater.inflate(layoutRes, container, false);
        return rootView;
    }

    /**
     * Set between onPause and onResume; it stops the pulse loop and its reposting.
     */
    private boolean paused = false;
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Drops a queued pulse and stops the running one so nothing animates while paused.
        handler.removeCallbacks(pulseRunnable);
        resetStarAnim();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Assumes every template layout has iv_dot.
        dotView.setVisibility(View.INVISIBLE);
        // Every template but 6 has its window height set from ac_rate_dialog_height.
        if (template != 6 && getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
            wlp.height = (int)getResources().getDimension(R.dimen.ac_rate_dialog_height);
            getDialog().getWindow().setAttributes(wlp);
        }

        // On a later resume, the entry animation is skipped: the stars are reset and the pulse
        // restarts after 700 ms.
        if (animStarted) {
            resetStarViews();
            handler.removeCallbacks(pulseRunnable);
            handler.postDelayed(pulseRunnable, 700);
            return;
        }

        if(template == 6) {
            starNormalRes = R.drawable.ic_star_normal_tmpl4;
            starCheckedRes = R.drawable.ic_star_checked_tmpl4;
        }

        // Template 4 skips the scale entry and goes straight to the pulse after 300 ms, only if
        // visible.
        if(template == 4) {
            if (isVisible()) {
                resetStarViews();
                handler.postDelayed(pulseRunnable, 300);
            }
            animStarted = true;
            return;
        }

        // The start delay grows by 80 ms per star, so the five scale animations begin at 200, 280,
        // 360, 440 and 520 ms.
        long startDelay = 200;
        final ImageView[] imageViews = starViews;
        for (final ImageView starView : imageViews) {
            if (template == 2) {
                starCheckedRes = R.drawable.ic_star5_tmpl2;
            } else if (template == 1) {
                starCheckedRes = R.drawable.ic_star_checked_tmpl2;
            } else if (template == 6) {
                starCheckedRes = R.drawable.ic_star_checked_tmpl4;
            }

            Animator animator;
            if (template == 6) {
                animator = AnimUtil.scaleAnimatorSetForTmpl4(starView);
            } else {
                animator = AnimUtil.scaleAnimatorSet(starView);
            }

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The post-increment reads 4 only on the fifth end, so the follow-up runs
                    // once, 480 ms after the last star.
                    if (animEndCount++ == 4) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Template 6 goes on to the fade-out and fade-in sequence. Other
                                // templates reset the stars and start the pulse.
                                if(isVisible()) {
                                    if (template == 6) {
                                        playTemplate4Anim();
                                    } else {
                                        resetStarViews();
                                        //play stars pulse animation
                                        handler.postDelayed(pulseRunnable, 300);
                                    }
                                }
                            }
                        }, 480);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Each star becomes visible with the checked image as its own delayed
                    // animation begins.
                    starView.setImageResource(starCheckedRes);
                    starView.setVisibility(View.VISIBLE);
                }
            });
            animator.setStartDelay(startDelay);
            animator.start();
            startDelay += 80;
            animators.add(animator);
        }
        animStarted = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every click sets dismissed, so coming back to the dialog after a click dismisses it
        // here.
        if(dismissed) {
            dismissDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rateAreaView = view.findViewById(R.id.layout_area_rate);
        feedbackAreaView = view.findViewById(R.id.layout_area_feedback);

        rateTitleView = view.findViewById(R.id.tv_rate_title);
        rateDescView = view.findViewById(R.id.tv_rate_desc);
        // Star order in the array is iv_star1 to iv_star5; the pulse, feedback panel and
        // template-6 code all use index 4 as the last star.
        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.iv_star1);
        starViews[1] = view.findViewById(R.id.iv_star2);
        starViews[2] = view.findViewById(R.id.iv_star3);
        starViews[3] = view.findViewById(R.id.iv_star4);
        starViews[4] = view.findViewById(R.id.iv_star5);
        dotView = view.findViewById(R.id.iv_dot);
        feedbackButtonView = view.findViewById(R.id.tv_feedback_btn);
        closeView = view.findViewById(R.id.iv_close);

        if(closeView != null) {
            closeView.setOnClickListener(clickListener);
        }

        // Only template 1 has rate and cancel buttons. The rate button stays disabled until a star
        // tap enables it.
        if (template == 1) {
            rateButton = view.findViewById(R.id.tv_rate);
            TextView cancelButton = view.findViewById(R.id.tv_cancel);
            rateButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            rateButton.setEnabled(false);
            rateButton.setText(sureText);
            cancelButton.setText(cancelText);
        } else if (template == 3 || template == 4
                || template == 5) {
            // Templates 3 to 5 bind the views that animateFeedbackPanel fades and slides.
            feedbackTitleView = view.findViewById(R.id.tv_fb_title);
            feedbackTitleView.setText(feedbackTitleText);
            feedbackLayout = view.findViewById(R.id.layout_feedback);
            titleBarView = view.findViewById(R.id.layout_rate_title_bar);
            starsLayout = view.findViewById(R.id.layout_stars);
        }

        if (template == 6) {
            lottieView = view.findViewById(R.id.rate_click_lottie_view);
        }


        rateTitleView.setOnClickListener(clickListener);
        rateDescView.setOnClickListener(clickListener);
        starViews[0].setOnClickListener(clickListener);
        starViews[1].setOnClickListener(clickListener);
        starViews[2].setOnClickListener(clickListener);
        starViews[3].setOnClickListener(clickListener);
        starViews[4].setOnClickListener(clickListener);

        rateTitleView.setText(titleText);
        // Android N and later take an explicit mode; earlier versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rateDescView.setText(Html.fromHtml(descText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            rateDescView.setText(Html.fromHtml(descText));
        }

        // Templates 1, 2 and 6 use a separate feedback area with its own title, description and
        // close button.
        if (template == 2 || template == 1
                || template == 6
                ) {
            TextView feedbackTitleView = view.findViewById(R.id.tv_feedback_title);
            TextView feedbackDescView = view.findViewById(R.id.tv_feedback_desc);
            feedbackTitleView.setText(feedbackTitleText);
            feedbackDescView.setText(feedbackDescText);
            closeFeedbackView = view.findViewById(R.id.iv_close_feedback);
            closeFeedbackView.setOnClickListener(clickListener);
        }

        feedbackButtonView.setText(feedbackButtonText);
        feedbackButtonView.setOnClickListener(clickListener);

        // The view-shown event carries country, new-or-old user type and source.
        HashMap<String, String> eventTagMap = new HashMap<>(4, 1.0f);
        eventTagMap.put("country", DeviceUtils.getCountry(activity));
        eventTagMap.put("user_type", MiscUtils.isNewUserWithin72Hours(activity) ? "New" : "Old");
        eventTagMap.put("source", source);
        Analytics.logEvent(activity, "rate_show_main", eventTagMap);

        // Counts each time the view is created, which also happens when the view is recreated.
        int showTimes = PrefUtil.getInt(activity,"rate_show_times");
        PrefUtil.applyInt(activity, "rate_show_times", showTimes + 1);

        // Records the first show time only while the stored value reads as 0.
        boolean firstTimeShow = PrefUtil.getLong(activity, "new_show_millis") == 0;
        if (firstTimeShow) {
            PrefUtil.applyLong(activity, "new_show_millis", System.currentTimeMillis());
        }
    }

    /**
     * Does nothing when not added. The store listing opens over ACDataActivity, which times the
     * user's stay there. If the store package is missing, ACDataActivity is started a
     * second time with "finish_activity", and a toast appears only on devices that
     * DeviceUtils.isHuaweiDevice reports.
     */
    private void openRateGallery() {
        // The isAdded check keeps startActivity from running once the fragment is detached, for
        // example from a delayed runnable.
        if (isAdded()) {
            Intent intent = new Intent(activity, ACDataActivity.class);
            intent.putExtra("back_seconds_limit", backSecondsLimit);
            startActivity(intent);

            boolean galleryInstalled = MiscUtils.isPackageInstalled(activity, RateUtils.getStorePackage(activity));
            if (galleryInstalled) {
                MiscUtils.openStoreListing(activity, activity.getPackageName());
                scheduleHintLaunch();
            } else {
                intent = new Intent(activity, ACDataActivity.class);
                intent.putExtra("finish_activity", true);
                startActivity(intent);
                if (DeviceUtils.isHuaweiDevice(activity)) {
                    Toast.makeText(activity, R.string.app_gallery_not_install, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the rating hint screen after the store listing has been launched, then dismisses the
     * dialog. It dismisses even when the hint is skipped.
     */
    private class HintLaunchTask implements Runnable {
        private Context context;

        HintLaunchTask() {
            // Captures the activity when scheduled, so run still has a context if the fragment
            // detaches in the meantime.
            this.context = getActivity();
        }

        @Override
        public void run() {
            // Template 6 never shows the hint.
            if(template != 6 && context != null && isAdded()) {
                Intent intent = new Intent(context, ACRateHintActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            dismissDialog();
        }
    }

    /**
     * Cancels the entry animators with their listeners removed first, so the cancel cannot bump
     * animEndCount or schedule the follow-up. It then shows all five stars unfilled at normal
     * scale.
     */
    private void resetStarViews() {
        for (Animator anim : animators) {
            anim.removeAllListeners();
            anim.cancel();
        }

        animators.clear();

        for (ImageView imageView : starViews) {
            int ic_star_normal_tmpl2 = R.drawable.ic_star_normal_tmpl2;
            if (template == 6) {
                ic_star_normal_tmpl2 = R.drawable.ic_star_normal_tmpl4;
            }
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(ic_star_normal_tmpl2);
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }
    }

    /**
     * Shows the five template-6 stars unfilled and fades them in. The last star's end queues the
     * pulse after 480 plus 300 ms, only while the dialog is visible.
     */
    private void playStarFadeIn() {
        for (int i = 0; i < starViews.length; i++) {
            final ImageView starView = starViews[i];
            final int normalRes = R.drawable.ic_star_normal_tmpl4;

            starView.setVisibility(View.VISIBLE);
            starView.setImageDrawable(getResources().getDrawable(normalRes));
            Animator animator = AnimUtil.alphaInAnimForTmpl4(starView);

            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible()) {
                                    handler.postDelayed(pulseRunnable, 300);
                                }
                            }
                        }, 480);
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Resets every star to unfilled, then posts one StarBounceTask per filled star. The delay
     * grows by 40 ms only while more stars follow. For five stars, the bounces start at 10, 50,
     * 90, 130 and 170 ms.
     */
    private void fillStarsSequential(int stars) {
        long delay = 10;
        long interval = 40;

        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setImageResource(starNormalRes);

            if (stars > i) {
                handler.postDelayed(new StarBounceTask(this, i, stars), delay);

                if (i < stars - 1) {
                    delay += interval;
                }
            } else {
                // The first unfilled index ends the loop, so stars after it keep the normal image
                // set above.
                break;
            }
        }
    }

    /**
     * Shows the feedback panel after 500 ms, or at once for templates 3 to 5. It first sets the
     * feedback button to open the store or to report feedback.
     */
    private void animateFeedbackPanel()  {
        int delay = 500;
        if(template == 3 || template == 4
                || template == 5) {
            delay = 0;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Template 1 keeps its button texts; for template 1 neither animation branch below
                // applies either.
                if(template != 1) {
                    if (RateUtils.shouldOpenStore(activity, reviewTags)) {
                        rateMode = false;
                        feedbackButtonView.setText(sureText);
                    } else {
                        rateMode = true;
                        feedbackButtonView.setText(feedbackButtonText);
                    }
                }

                /* === animators to show feed back area === */
                if(template == 2 || template == 6) {
                    // Templates 2 and 6 swap areas by sliding the rate area out and the feedback
                    // area in. There is no once-only guard here.
                    rateAreaView.startAnimation(AnimUtil.slideBottomOutAnim(rateAreaView));
                    feedbackAreaView.startAnimation(AnimUtil.slideTopInAnim(feedbackAreaView));
                    return;
                }
                // feedbackAnimated makes this fade-and-slide happen once, even if the panel is
                // requested again.
                if ((template == 3 || template == 4
                        || template == 5) && !feedbackAnimated) {
                    Animator animator = AnimUtil.alphaOutAnim(titleBarView);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleBarView.setVisibility(View.INVISIBLE);
                        }
                    });
                    animator.start();

                    animator = AnimUtil.alphaInAnim(feedbackTitleView);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackTitleView.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();

                    animator = AnimUtil.alphaInAnim(feedbackLayout);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();
                    // Template 3 moves the stars by the dialog's centre y minus the fifth star's
                    // centre y. For example, a dialog centre of 900 and a star centre of 700 give
                    // 200.
                    final Rect rcDlg = new Rect();
                    final Rect starRect = new Rect();
                    starViews[4].getGlobalVisibleRect(starRect);
                    final int scrY = starRect.centerY();
                    float offsetY = 0;
                    if (getView() != null) {
                        getView().getGlobalVisibleRect(rcDlg);
                        offsetY = rcDlg.centerY() - scrY;
                    }
                    // Templates 4 and 5 instead aim the star centre at the description's bottom
                    // edge. For example, a star at 800 and a description bottom at 600 give -200.
                    if (template == 4 || template == 5) {
                        if (feedbackOffset == 0) {
                            Rect rcDesc = new Rect();
                            rateDescView.getGlobalVisibleRect(rcDesc);
                            feedbackOffset = rcDesc.bottom;
                        }
                        offsetY = -(scrY - feedbackOffset);
                    }
                    AnimUtil.slideUpAnim(starsLayout, offsetY).start();
                    feedbackAnimated = true;
                }
            }
        }, delay);
    }

    /**
     * Set after the templates 3 to 5 feedback animation has run.
     */
    private boolean feedbackAnimated = false;

    /**
     * Called after the store listing opens. It either dismisses now or leaves dismissal to
     * HintLaunchTask two seconds later.
     */
    private void scheduleHintLaunch() {
        if (!SessionTracker.isHintEnabled()) {
            dismissDialog();
            return;
        }

        handler.postDelayed(new HintLaunchTask(), 2000);
    }
}
