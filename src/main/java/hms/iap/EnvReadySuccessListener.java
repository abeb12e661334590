/*
 * Task success listener for the isEnvReady check. It ignores the result object, and
 * HmsIapClient.onEnvReady marks the check passed and runs the captured EnvCallback.
 */
package hms.iap;

import com.huawei.hmf.tasks.OnSuccessListener;

public final class EnvReadySuccessListener implements OnSuccessListener {
    public final HmsIapClient client;
    public final HmsIapClient.EnvCallback callback;

    public EnvReadySuccessListener(HmsIapClient client, HmsIapClient.EnvCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        this.client.onEnvReady(this.callback);
    }
}
