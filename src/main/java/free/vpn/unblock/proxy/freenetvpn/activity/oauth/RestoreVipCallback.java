/*
 * Receives the purchase restore outcome for MyAccountActivity and drives its UI through the
 * activity's handler and runOnUiThread. Each outcome hides the loading dialog and then opens
 * OneMoreStepActivity, shows an error dialog, or toasts success and redraws.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import app.purchase.BlockTestCallback;
import app.purchase.BlockTestHelper;

import app.common.MiscUtils;
import app.common.ToastUtils;

import free.vpn.unblock.proxy.freenetvpn.R;

class RestoreVipCallback implements BlockTestCallback {
    final MyAccountActivity activity;

    RestoreVipCallback(MyAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onBlockCheck(int from, int code) {
        // The block decision is delegated to BlockTestHelper, with this callback passed along.
        return BlockTestHelper.isBlocked(this, from, code);
    }

    @Override
    public boolean onBlockName(String name) {
        // After 800 ms the dialog is hidden and OneMoreStepActivity opens with the name; returning
        // true reports the name as handled.
        activity.handler.postDelayed(() -> {
            activity.hideLoadingDialog();
            OneMoreStepActivity.start(activity.context, name);
        }, 800);
        return true;
    }

    @Override
    public void onBlockError(int code) {
        // The order check answers on a worker thread; the dialog is shown on the UI thread.
        activity.runOnUiThread(() -> showError(code));
    }

    /**
     * Codes 1, 2 and 4 become -1, -2 and 7 for the error dialog; any other code is passed through
     * unchanged.
     */
    private void showError(int code) {
        activity.hideLoadingDialog();
        if (code == 1) {
            MiscUtils.showErrorDialog(activity, -1);
        } else if (code == 2) {
            MiscUtils.showErrorDialog(activity, -2);
        } else if (code == 4) {
            MiscUtils.showErrorDialog(activity, 7);
        } else {
            MiscUtils.showErrorDialog(activity, code);
        }
    }

    @Override
    public void onSuccess() {
        // After a 1000 ms delay it toasts, redraws the account views to show the restored status,
        // then hides the dialog.
        activity.handler.postDelayed(() -> {
            ToastUtils.showLongToast(activity, activity.getString(R.string.toast_vip_restore_success));
            activity.updateAccountViews();
            activity.hideLoadingDialog();
        }, 1000);
    }
}
