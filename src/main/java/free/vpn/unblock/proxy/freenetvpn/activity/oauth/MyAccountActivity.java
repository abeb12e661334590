/*
 * Shows the signed-in account, its VIP status and expiry date, and the list of bound devices. From
 * here the user can sign in, sign out, unbind a device, delete the account, copy the user id and
 * restore a purchase. onCreate registers two broadcast receivers and posts checkAccountOnLaunch,
 * which starts profile, OAuth and device queries. Those results come back through the shared
 * accountCallback, which calls updateAccountViews or refreshDeviceSection. Every redraw reads
 * AccountStore and UserState.currentUser again rather than using callback arguments, so those two
 * shared stores are what the screen shows.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import analytics.Analytics;

import app.util.Logger;

import broadcast.BroadcastUtils;

import app.account.AccountStore;
import app.account.SessionManager;
import app.account.ThirdAccount;

import app.adapter.DeviceListAdapter;

import app.common.AppCache;
import app.common.MiscUtils;
import app.common.ToastUtils;

import app.dialog.VerifyCodeDialog;

import app.oauth.task.QueryDevicesTask;

import app.proxy.ActionUtil;
import app.proxy.UserState;

import app.serverlist.ProfileFetchTask;

import app.support.AppPrefStore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import oauth.callback.AuthCallback;
import oauth.callback.AuthCallbackAdapter;
import oauth.callback.OAuthResultCallback;

import vip.VipInfo;

import purchase.entrance.PurchaseEntrance;

import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.TaskExecutor;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.BaseActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VipBusinessActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAccountActivity extends BaseActivity {
    /**
     * Assigned to this in onCreate, and used by listeners, receivers and callbacks as their
     * Context.
     */
    Context context;

    private AccountStore accountManager;
    private ThirdAccount currentAccount;
    private ViewGroup accountInfoLayout, accountSettingsView, deviceManageView, restoreVipView;
    private TextView signInText, userIdText, accountStatusText, expireDateText, vipHintText;

    private ExpandableListView deviceList;
    /**
     * Raw lists filled by loadDevices: groupTitles always holds one header string, and devices is
     * whatever AccountStore.getDevices returns.
     */
    private List groupTitles, devices;
    private DeviceListAdapter deviceAdapter;
    private Group contentGroup;
    private SessionInvalidReceiver sessionReceiver;
    private AccountRefreshReceiver refreshReceiver;
    private View deleteAccountView;
    /**
     * Set by updateAccountViews only while an account is stored and never cleared afterwards; the
     * verification dialog sends the code to this address.
     */
    private String accountEmail;
    private VerifyCodeDialog verifyDialog;
    /**
     * Built lazily by showLoadingDialog, reused while non-null, and reset to null after a
     * dismissal so the next show builds a new one.
     */
    private Dialog loadingDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_account;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // Wires every clickable view to the shared clickListener and builds the device list
        // adapter from the lists that loadDevices fills.
        accountManager = AccountStore.getInstance(context);
        accountInfoLayout = findViewById(R.id.account_info_layout);
        accountSettingsView = findViewById(R.id.account_settings_layout);
        accountSettingsView.setOnClickListener(clickListener);
        deviceManageView = findViewById(R.id.device_manage_layout);
        deviceManageView.setOnClickListener(clickListener);
        restoreVipView = findViewById(R.id.restore_vip_layout);
        signInText = findViewById(R.id.sign_in_text);
        signInText.setOnClickListener(clickListener);
        userIdText = findViewById(R.id.account_id_val);
        accountStatusText = findViewById(R.id.account_status_val);
        expireDateText = findViewById(R.id.account_expire_val);
        vipHintText = findViewById(R.id.vip_hint_text);
        vipHintText.setOnClickListener(clickListener);
        restoreVipView.setOnClickListener(clickListener);
        findViewById(R.id.user_id_copy_action).setOnClickListener(clickListener);

        contentGroup = findViewById(R.id.content_group);
        deviceList = findViewById(R.id.device_list);
        // The group click handler can return true to keep the group from expanding when the user
        // is signed out or not VIP.
        deviceList.setOnGroupClickListener(this::onDeviceGroupClick);
        // Must run before the adapter is built, because the adapter constructor receives
        // groupTitles and devices.
        loadDevices();
        deviceAdapter = new DeviceListAdapter(context, groupTitles, devices);
        deviceAdapter.setListener(deviceClickListener);
        deviceList.setAdapter(deviceAdapter);
        // The device section starts hidden when the store has no devices yet; refreshDeviceSection
        // makes it visible later.
        if (accountManager.getDevices().size() == 0) {
            contentGroup.setVisibility(View.GONE);
        } else {
            contentGroup.setVisibility(View.VISIBLE);
        }
        deleteAccountView = findViewById(R.id.action_delete_account);
        deleteAccountView.setOnClickListener(clickListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is non-null for any code the base class runs inside
        // that call.
        context = this;
        super.onCreate(savedInstanceState);

        // The launch source is forwarded to SignInActivity when the user is sent to sign in.
        source = getIntent().getStringExtra("source");
        if (refreshReceiver == null) refreshReceiver = new AccountRefreshReceiver();
        // Refresh steps arrive on an app-specific action; only STEP_REFRESH_USER_INFO is acted on.
        BroadcastUtils.register(this, refreshReceiver, new IntentFilter(ActionUtil.getStepAction(context)));
        // Posting to the decor view runs the first account check on the UI thread after onCreate
        // has returned.
        getWindow().getDecorView().post(this::checkAccountOnLaunch);
        if (sessionReceiver == null) sessionReceiver = new SessionInvalidReceiver();
        // Carries the session-invalid flag that triggers the kicked-out dialog.
        BroadcastUtils.register(this, sessionReceiver, new IntentFilter("free.vpn.unblock.proxy.turbovpn.ACTION_ACCOUNT_SESSION"));
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are removed together.
        BroadcastUtils.unregister(this, refreshReceiver, sessionReceiver);
        super.onDestroy();
    }

    /**
     * Lets onStart skip the first start, because checkAccountOnLaunch already does the first
     * redraw; later starts, such as returning from sign-in or purchase, redraw here.
     */
    private boolean firstResume = true;
    private String source = "";

    @Override
    protected void onStart() {
        super.onStart();
        if (!firstResume) {
            updateAccountViews();
        }
        firstResume = false;
    }

    /**
     * Reacts only when the boolean extra is true. After the kicked-out dialog's action, it redraws
     * and queries devices again so the list matches the ended session.
     */
    private class SessionInvalidReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sessionInvalid = intent.getBooleanExtra("oauth_session_invalid", false);
            if (sessionInvalid) {
                Logger.debug("api-session", ">>>onReceive: account=" + accountManager.getAccountInfo());
                MiscUtils.showKickedOutDialog(context, logoutView -> {
                    updateAccountViews();
                    SessionManager.getInstance(context).queryDevices(context, accountCallback);
                });
            }
        }
    }

    /**
     * Queries devices only when an account is stored, but redraws the views on every refresh step.
     */
    private class AccountRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                if (accountManager.getAccountInfo() != null) {
                    TaskExecutor.getInstance().execute(new QueryDevicesTask(context, accountCallback));
                }
                updateAccountViews();
            }
        }
    }

    /**
     * Builds a new title list on each call. The header is formatted with the device count and the
     * bind limit, so 2 devices with a limit of 5 give a title built from 2 and 5.
     */
    private void loadDevices() {
        groupTitles = new ArrayList();
        devices = accountManager.getDevices();
        groupTitles.add(getString(R.string.list_device_title, devices.size(), accountManager.getMaxBindCount()));
    }

    /**
     * Callable from worker threads: it does nothing once the activity is destroyed and does the
     * dismissal on the UI thread.
     */
    public void hideLoadingDialog() {
        if (isDestroyed()) return;

        runOnUiThread(this::dismissLoadingDialog);
    }

    /**
     * A dismiss whose window is already gone can throw; the exception is swallowed and the field
     * still reset. A dialog that exists but isn't showing is kept for reuse.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ignored) {
            }
            loadingDialog = null;
        }
    }

    /**
     * Method-reference listeners held as fields so that every view and adapter row shares one
     * instance.
     */
    private View.OnClickListener clickListener = this::onViewClick;
    private DeviceListAdapter.OnDeviceClickListener deviceClickListener = MyAccountActivity.this::onDeviceClick;
    /**
     * One callback is shared by every SessionManager call on this screen. Each method returns
     * early once the activity is destroyed. onError and onSignInSuccess post their work through
     * handler; the others run on the calling thread.
     */
    private AuthCallback accountCallback = new AuthCallbackAdapter() {
        @Override
        public void onSignOutSuccess() {
            if (isDestroyed()) return;
            updateAccountViews();
        }

        @Override
        public void onSignOutError(Exception e) {
            if (isDestroyed()) return;
            ToastUtils.showLongToast(context, "Unbind error: " + e.getMessage());
        }

        @Override
        public void onSuccess() {
            if (isDestroyed()) return;
            refreshDeviceSection();
        }

        @Override
        public void onLoading() {
            if (isDestroyed()) return;

            refreshDeviceSection();
        }

        @Override
        public void onError(Exception e) {
            if (isDestroyed()) return;
            handler.post(() -> showErrorToast(e));
        }

        @Override
        public void onSignInSuccess() {
            if (isDestroyed()) return;
            // The sign-in success event runs the logout-success handling below on the handler's
            // thread.
            handler.post(this::onLogoutSuccess);
        }

        // Reports the account captured in pendingAccount, if any, then toasts, redraws and queries
        // devices again.
        private void onLogoutSuccess() {
            // A capacity of 2 with load factor 1 holds the single entry without resizing.
            Map<String, String> params = new HashMap<>(2, 1f);
            if (pendingAccount != null) {
                params.put("user_account", pendingAccount.getAccount());
            }
            MiscUtils.logEvent(context, "user_logout_succ", params);
            ToastUtils.showLongToastResId(context, R.string.toast_logout_success);
            updateAccountViews();
            SessionManager.getInstance(context).queryDevices(context, accountCallback);
        }

        private void showErrorToast(Exception e) {
            ToastUtils.showLongToast(context, getString(R.string.toast_login_failed, e.getMessage()));
        }
    };

    /**
     * Returning true consumes the click so the group stays as it is. Signed-out users go to
     * sign-in and non-VIP users get a toast. Otherwise the arrow is swapped ahead of the toggle:
     * an expanded group is about to collapse, so it gets ic_expand. Returning false lets the list
     * do the toggle.
     */
    private boolean onDeviceGroupClick(ExpandableListView expandableListView, View v, int groupPosition, long l) {
        if (accountManager.getAccountInfo() == null) {
            SignInActivity.startWithEmail(context, source);
            return true;
        }
        if (!UserState.isVip()) {
            ToastUtils.showShortToast(context, getString(R.string.turbo_pro_only));
            return true;
        }

        TextView groupText = v.findViewById(R.id.account_device_group_text);
        int arrowRes = expandableListView.isGroupExpanded(groupPosition) ? R.drawable.ic_expand : R.drawable.ic_collapse;
        // In RTL layouts the arrow is drawn at the start (left) instead of the end.
        if (getResources().getBoolean(R.bool.rtl)) {
            groupText.setCompoundDrawablesWithIntrinsicBounds(arrowRes, 0, 0, 0);
        } else {
            groupText.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowRes, 0);
        }

        return false;
    }

    /**
     * The unused View parameter matches the dialog listener signature.
     */
    private void logoutAccount(View unused) {
        SessionManager.getInstance(context).showSignOut(this, accountCallback);
    }

    /**
     * Snapshot of the account, taken just before a sign-out or unbind starts, so the logout event
     * can still report which account it was.
     */
    private ThirdAccount pendingAccount = null;

    private void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.account_settings_layout:
                MiscUtils.sendUserFeedback(context, "account");
                break;
            case R.id.device_manage_layout:
                // The root-device warning title is used when any device is a root device owned by
                // the current user; the matching root message additionally requires VIP.
                List<Device> devices = AccountStore.getInstance(context).getDevices();
                boolean showRootDeviceTipsFirst = false;
                for (Device device : devices) {
                    if (device.isRootDevice && device.userId == UserState.currentUser.userId) {
                        showRootDeviceTipsFirst = true;
                        break;
                    }
                }
                pendingAccount = AccountStore.getInstance(context).getAccountInfo();
                MiscUtils.showOkCancelDialogByRes(context,
                        showRootDeviceTipsFirst ? R.string.alert_root_device_sign_out_title : R.string.alert_sign_out_title,
                        showRootDeviceTipsFirst && UserState.isVip() ? R.string.alert_root_device_sign_out_message : R.string.alert_sign_out_message,
                        android.R.string.ok, this::logoutAccount);
                break;
            case R.id.vip_hint_text:
                Intent intent = new Intent(context, VipBusinessActivity.class);
                intent.putExtra("from", "account_page");
                context.startActivity(intent);
                break;
            case R.id.sign_in_text:
                SignInActivity.startWithEmail(context, source);
                break;
            case R.id.action_delete_account:
                showDeleteAccountPrompt();
                Analytics.logEvent(context, "user_del_entr");
                break;
            // Copies the numeric user id as plain text. The toast is only shown up to API 32,
            // since from Android 13 the system shows its own clipboard confirmation.
            case R.id.user_id_copy_action: {
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                if (cmb != null) {
                    cmb.setPrimaryClip(ClipData.newPlainText("text", String.valueOf(UserState.currentUser.userId)));
                    if (Build.VERSION.SDK_INT <= 32) {
                        ToastUtils.showShortToastResId(context, R.string.text_copied);
                    }
                }
                break;
            }
            // The loading dialog is shown before the restore starts; RestoreVipCallback hides it
            // on every outcome it reports.
            case R.id.restore_vip_layout: {
                showLoadingDialog();
                Logger.info("vip_restore", "btn click");
                PurchaseEntrance.launchIapFlow(this, new RestoreVipCallback(this));
                break;
            }
        }
    }

    /**
     * Cancelling the device delete dialog only logs an event.
     */
    private void onDeleteCancelClick(Device device, boolean isCurrentDevice, View v) {
        Map<String, String> params = new HashMap<>(4);
        params.put("device", String.valueOf(device.appType));
        params.put("is_self", isCurrentDevice ? "1" : "0");
        Analytics.logEvent(context, "user_device_delete_cancel", params);
    }

    /**
     * Takes the account snapshot, then signs out fully when the chosen device is this user's, or
     * unbinds just that device otherwise.
     */
    private void onDeleteConfirmClick(Device device, boolean isCurrentDevice, View v) {
        pendingAccount = AccountStore.getInstance(context).getAccountInfo();
        Map<String, String> params = new HashMap<>(4);
        params.put("device", String.valueOf(device.appType));
        params.put("is_self", isCurrentDevice ? "1" : "0");
        Analytics.logEvent(context, "user_device_delete", params);
        if (isCurrentDevice) {
            SessionManager.getInstance(context).showSignOut(this, accountCallback);
        } else {
            SessionManager.getInstance(context).showUnbind(this, device, accountCallback);
        }
    }

    /**
     * Root devices cannot be removed from here. A device counts as this one when its userId equals
     * the current user's, and that choice picks the self or other wording for the dialog.
     */
    private void onDeviceClick(Device device) {
        if (device.isRootDevice) {
            return;
        }
        boolean isCurrentDevice = device.userId == UserState.currentUser.userId;

        Map<String, String> params = new HashMap<>(4);
        params.put("device", String.valueOf(device.appType));
        params.put("is_self", isCurrentDevice ? "1" : "0");
        Analytics.logEvent(context, "user_device_delete_click", params);

        MiscUtils.showDialogWithListeners(context,
                context.getString(isCurrentDevice ? R.string.delete_device_dlg_title_self : R.string.delete_device_dlg_title_other, device.deviceModel, device.userId),
                context.getString(isCurrentDevice ? R.string.delete_device_dlg_desc_self : R.string.delete_device_dlg_desc_other), context.getString(R.string.cancel),
                v -> onDeleteCancelClick(device, isCurrentDevice, v), v -> onDeleteConfirmClick(device, isCurrentDevice, v));
    }

    /**
     * Redraws immediately, then throttles network refreshes with a stored timestamp. A last
     * refresh 5000 ms ago is skipped; one 9000 ms ago refreshes and stores the new time. No stored
     * account, or an empty task id, fetches the profile; otherwise the OAuth status is queried.
     * Devices are queried in both branches.
     */
    private void checkAccountOnLaunch() {
        updateAccountViews();
        long refreshAt = AppPrefStore.getRefreshAccountTimestamp(context);
        // Refresh the account at most once every 8 seconds
        if (System.currentTimeMillis() - refreshAt > 8000) {
            currentAccount = accountManager.getAccountInfo();
            if (currentAccount == null || "".equals(currentAccount.getTaskId())) {
                TaskExecutor.getInstance().execute(new ProfileFetchTask(context, UserState.currentUser));
            } else {
                SessionManager.getInstance(context).queryOauthStatus(this, accountCallback, false);
            }
            SessionManager.getInstance(context).queryDevices(context, accountCallback);
            AppPrefStore.markRefreshAccountTime(context);
        }
    }

    /**
     * First of three steps for deleting the account: this prompt, then the verification code
     * dialog, then the final confirmation dialog.
     */
    private void showDeleteAccountPrompt() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setView(promptView);

        AlertDialog dialog = dlgBuilder.create();
        promptView.findViewById(R.id.dialog_action_cancel).setOnClickListener(v -> dialog.dismiss());
        promptView.findViewById(R.id.dialog_action_ok).setOnClickListener(v -> {
            dialog.dismiss();
            showVerifyDialog();
        });
        dialog.setCanceledOnTouchOutside(true);

        // A ColorDrawable of 0 is transparent, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    /**
     * Returns early while a verification dialog is already showing, so a repeat tap doesn't stack
     * a second one. Only a confirmed dismissal passes the entered code on.
     */
    private void showVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            return;
        }
        verifyDialog = null;
        verifyDialog = new VerifyCodeDialog(this).setEmail(accountEmail);
        verifyDialog.setListener(new VerifyCodeDialog.VerifyListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onDismissed(boolean confirm, String code) {
                if (confirm) {
                    showDeleteAccountDialog(code);
                }
            }
        }).show();
    }

    /**
     * The OK button keeps the dialog open with a toast when offline. Otherwise it sends the
     * verification code. On error, an OauthException's code is read, and codes 10101 and 10211
     * swap the message for the not-supported string. On a result it signs out locally, toasts,
     * queries devices and logs success.
     */
    private void showDeleteAccountDialog(final String verifyCode) {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account_confirm, null);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setView(promptView);

        AlertDialog dialog = dlgBuilder.create();
        promptView.findViewById(R.id.dialog_action_cancel).setOnClickListener(v -> dialog.dismiss());
        promptView.findViewById(R.id.dialog_action_ok).setOnClickListener(v -> {
            if (!MiscUtils.isNetworkConnected(context)) {
                ToastUtils.showShortToastResId(context, R.string.network_disabled_desc);
                return;
            }
            dialog.dismiss();

            showProgress();
            SessionManager.getInstance(context).disposeEmail(context, verifyCode, new OAuthResultCallback() {
                @Override
                public void onError(Exception e) {
                    hideProgress();
                    String message = e.getMessage();
                    int code = -1;
                    if (e instanceof OauthException) {
                        code = ((OauthException) e).getCode();
                    }
                    if (code == 10101 || code == 10211) {
                        message = getString(R.string.file_verify_not_supported);
                    }
                    ToastUtils.showLongToast(context, message);
                }

                @Override
                public void onResult(boolean result) {
                    SessionManager.getInstance(context).signOut(context, null);
                    hideProgress();

                    ToastUtils.showLongToast(context, getString(R.string.oauth_del_success_toast));
                    dialog.dismiss();
                    SessionManager.getInstance(context).queryDevices(context, accountCallback);
                    Analytics.logEvent(context, "user_del_succ");
                }
            });
        });
        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        Analytics.logEvent(context, "user_del_verified_show");
    }

    /**
     * Entry point; the source extra ends up in the source field.
     */
    public static void launch(Context context, String source) {
        Intent intent = new Intent(context, MyAccountActivity.class);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    /**
     * Created during construction on the main thread, so its posts run on that thread's looper.
     */
    Handler handler = new Handler();

    /**
     * Reloads the device lists into the existing adapter; loadDevices creates new list objects, so
     * setData must receive them.
     */
    private void refreshDeviceSection() {
        loadDevices();
        deviceAdapter.setData(groupTitles, devices);
        contentGroup.setVisibility(accountManager.getAccountInfo() != null ? View.VISIBLE : View.GONE);
        contentGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every account view from AccountStore and UserState. Signed-in state toggles delete,
     * sign-in and device management, and VIP state toggles restore and settings. When signed out,
     * an expanded device group is collapsed and its arrow reset; getChildAt(0) is the first
     * visible row, the group header.
     */
    void updateAccountViews() {
        currentAccount = accountManager.getAccountInfo();
        boolean logged = currentAccount != null;
        if (logged) {
            accountEmail = currentAccount.getAccount();
        }
        deleteAccountView.setVisibility(logged ? View.VISIBLE : View.GONE);
        signInText.setVisibility(logged ? View.GONE : View.VISIBLE);
        deviceManageView.setVisibility(logged ? View.VISIBLE : View.GONE);
        restoreVipView.setVisibility(UserState.isVip() ? View.GONE : View.VISIBLE);
        accountSettingsView.setVisibility(UserState.isVip() ? View.VISIBLE : View.GONE);
        if (!logged && deviceList.isGroupExpanded(0)) {
            deviceList.collapseGroup(0);
            TextView groupText = deviceList.getChildAt(0).findViewById(R.id.account_device_group_text);
            if (getResources().getBoolean(R.bool.rtl)) {
                groupText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
            } else {
                groupText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand, 0);
            }
        }
        // With no current user, or an expiry of 0, the free-state texts are shown; otherwise the
        // plan name and expiry date are shown, plus a renew hint once expired.
        if (UserState.currentUser == null) {
            accountInfoLayout.setVisibility(View.GONE);
            accountStatusText.setVisibility(View.GONE);
            vipHintText.setVisibility(View.VISIBLE);
            vipHintText.setText(getString(R.string.unpaid_user_hint));
            expireDateText.setText(getString(R.string.vip_state_free));
        } else {
            accountInfoLayout.setVisibility(View.VISIBLE);
            userIdText.setText(String.valueOf(UserState.currentUser.userId));
            VipInfo vipInfo = UserState.currentUser.getVipInfo();

            long expireTime = vipInfo.getExpireTime();
            if (expireTime == 0) {
                accountStatusText.setVisibility(View.GONE);
                vipHintText.setVisibility(View.VISIBLE);
                vipHintText.setText(getString(R.string.unpaid_user_hint));
                expireDateText.setText(getString(R.string.vip_state_free));
            } else {
                accountStatusText.setText(MiscUtils.getVipPlanName(context));
                accountStatusText.setVisibility(View.VISIBLE);

                expireTime = vipInfo.getExpireTime();
                if (expireTime < System.currentTimeMillis()) {
                    vipHintText.setVisibility(View.VISIBLE);
                    vipHintText.setText(getString(R.string.renew_expired_hint));
                } else {
                    vipHintText.setVisibility(View.GONE);
                }

                Calendar expireDate = Calendar.getInstance();
                expireDate.setTimeInMillis(expireTime);
                // Calendar.MONTH is zero-based, so March gives 2 and is shown as 3; the date uses
                // the device's default time zone.
                expireDateText.setText(getString(R.string.vip_details_expire_on_text,
                        expireDate.get(Calendar.YEAR), (expireDate.get(Calendar.MONTH) + 1), expireDate.get(Calendar.DATE)));
            }
        }
        // Every redraw ends by refreshing the device section.
        refreshDeviceSection();
    }

    /**
     * Sets the expiry 24*3600*1000 = 86,400,000 ms (one day) in the past, which fits in an int,
     * saves the user and clears AppCache.updateCheckPending.
     */
    public void debugRemoveVIP(View unused) {
        if (UserState.currentUser != null) {
            VipInfo vipInfo = UserState.currentUser.getVipInfo();
            vipInfo.setExpireAt(System.currentTimeMillis() - 24 * 3600 * 1000);
            UserState.currentUser.setVipInfo(vipInfo);
            UserState.saveUser(context, UserState.currentUser, true);
            AppCache.updateCheckPending = false;
        }
    }

    /**
     * Does nothing if the dialog is already showing or the activity is destroyed. The dialog is
     * built once; back cancels it but an outside touch does not. Exceptions from building or
     * showing are swallowed.
     */
    public void showLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            return;
        if (isDestroyed()) {
            return;
        }
        try {
            if (loadingDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                View loadingView = LayoutInflater.from(this).inflate(R.layout.view_dialog_small_loading, null);
                TextView title = loadingView.findViewById(R.id.title);
                TextView desc = loadingView.findViewById(R.id.desc);
                title.setText(getString(R.string.loading_title));
                desc.setText(getString(R.string.loading_desc));
                builder.setView(loadingView);
                loadingDialog = builder.create();
                loadingDialog.setCanceledOnTouchOutside(false);
            }
            loadingDialog.show();
        } catch (Exception ignored) {
        }

    }

}
