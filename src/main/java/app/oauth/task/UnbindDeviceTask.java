/*
 * Unbinds one or more devices from the signed-in user's account and keeps the stored device list
 * in step, signalling the AuthCallback on the main thread. run() uses one of three request shapes:
 * a single device object, a devices array for two or more list entries, or the appType and userId
 * from the first constructor. On success the returned devices array replaces the stored list and
 * sets the account's bound count. An OauthException with code 10206 is also reported as success,
 * after the targeted devices are removed from the stored list locally. Empty bodies and other
 * exceptions go to onSignOutError.
 */
package app.oauth.task;

import app.account.AccountStore;
import app.account.ThirdAccount;
import app.util.Logger;
import app.proxy.AppUtils;
import app.proxy.UserState;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;
import java.util.List;

import oauth.callback.AuthCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbindDeviceTask implements Runnable {

    private final Context context;
    private final AuthCallback callback;
    private int appType;
    private int userId;
    /**
     * Raw List whose elements are cast to Device, both in run() and in isUnboundDevice.
     */
    private List devices;
    private Handler handler = new Handler(Looper.getMainLooper());

    public UnbindDeviceTask(Context context, int appType, int userId, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        this.appType = appType;
        this.userId = userId;
    }

    /**
     * appType and userId stay 0 here. The code-10206 branch in run() filters by the userIds in
     * this list.
     */
    public UnbindDeviceTask(Context context, List devices, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        this.devices = devices;
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.onSignOutError(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void notifyAlreadyUnbound() {
        if (callback != null) {
            // Reports the same onSuccess as a normal unbind, so the caller sees no difference
            // between the two.
            callback.onSuccess();
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onSignOutError(e);
        }
    }

    private boolean isUnboundDevice(Device device) {
        // Devices are matched on userId alone; appType is ignored. Example: a list with userIds 5
        // and 7 marks every stored device with userId 5 or 7 as removed.
        if (this.devices == null || this.devices.isEmpty()) {
            return device.userId == this.userId;
        }
        for (Object d : this.devices) {
            if (((Device) d).userId == device.userId) {
                return true;
            }
        }
        return false;
    }

    private static void saveBoundDevices(Context context, JSONObject resp) {
        if (resp == null) {
            return;
        }

        JSONArray arr = resp.optJSONArray("devices");
        // An empty or missing array clears the stored list but leaves the account's bound count
        // unchanged; a non-empty one sets the count to the array length.
        if (arr == null || arr.length() == 0) {
            Logger.debug("api-oauth", "UnbindRunnable Bound devices>>Bound devices list empty");
            AccountStore.getInstance(context).saveDevices("");
        } else {
            Logger.debug("api-oauth", "Bound devices=" + arr);
            AccountStore.getInstance(context).saveDevices(arr.toString());
            ThirdAccount thirdAccount = AccountStore.getInstance(context).getAccountInfo();
            if (thirdAccount != null) {
                thirdAccount.setBoundCount(arr.length());
                AccountStore.getInstance(context).saveAccount(thirdAccount);
            }
        }
    }

    @Override
    public void run() {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            // The top-level app_type is the running app's type from AppUtils, separate from each
            // device's own app_type below.
            params.put("app_type", AppUtils.getAppType(context));
            params.put("user_id", UserState.currentUser.userId);
            params.put("social_uid", (AccountStore.getInstance(context)).getSocialUid());
            // Unbind batch devices
            if (devices != null && !devices.isEmpty()) {
                // A one-element list is sent as a single device object, like the first
                // constructor; only two or more devices use the devices array.
                if (devices.size() == 1) {
                    JSONObject device = new JSONObject();
                    device.put("app_type", ((Device) devices.get(0)).appType);
                    device.put("user_id", ((Device) devices.get(0)).userId);
                    params.put("device", device);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    for (Device device : (List<Device>) devices) {
                        JSONObject deviceParams = new JSONObject();
                        deviceParams.put("app_type", device.appType);
                        deviceParams.put("user_id", device.userId);
                        jsonArray.put(deviceParams);
                    }
                    params.put("devices", jsonArray);
                }
            } else {
                // A null or empty list from the second constructor also reaches this branch, with
                // appType and userId both 0.
                JSONObject device = new JSONObject();
                device.put("app_type", appType);
                device.put("user_id", userId);
                params.put("device", device);
            }

            String responseStr = OauthSignApi.unbind(context, params.toString());
            if (TextUtils.isEmpty(responseStr)) {
                Logger.debug("api-oauth", "Unbind>> failed: response null");
                handler.post(this::notifyNetworkError);
                return;
            }
            JSONObject resp = new JSONObject(responseStr);
            Logger.debug("api-oauth", "Unbind>> response: " + resp);
            // The store is updated before the success post, so onSuccess listeners read the new
            // list.
            saveBoundDevices(context, resp);
            handler.post(this::notifySuccess);
        } catch (final Exception e) {
            Logger.debug("api-oauth", "Unbind>> failed: " + e.getMessage());
            if (e instanceof OauthException && ((OauthException) e).getCode() == 10206) {
                // Device is already unbound on the server: drop it from the local list
                List devices = AccountStore.getInstance(context).getDevices();
                StringBuilder resultBuilder = new StringBuilder("[");
                // This local list from the store shadows the field only inside this block;
                // isUnboundDevice still reads the field with the requested devices.
                for (Object device : devices) {
                    if (!isUnboundDevice((Device) device)) {
                        String deviceJsonStr = ((Device) device).toJsonString();
                        resultBuilder.append(deviceJsonStr).append(",");
                    }
                }
                // Drops the trailing comma: kept devices A and B give "[A,B," and then "[A,B]";
                // when nothing is kept the builder is just "[" and the result is "[]".
                if (resultBuilder.charAt(resultBuilder.length() - 1) == ',') {
                    resultBuilder.deleteCharAt(resultBuilder.toString().length() - 1);
                }
                resultBuilder.append("]");
                AccountStore.getInstance(context).saveDevices(resultBuilder.toString());
                handler.post(this::notifyAlreadyUnbound);
                return;
            }
            handler.post(() -> notifyError(e));
        }
    }
}
