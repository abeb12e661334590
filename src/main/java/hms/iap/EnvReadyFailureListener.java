/*
 * Task failure listener for the isEnvReady check. It keeps the arguments checkEnvReady had and
 * hands them, with the exception, to HmsIapClient.onEnvFailed, which clears envChecked and logs;
 * the waiting EnvCallback is not called.
 */
package hms.iap;

import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;

public final class EnvReadyFailureListener implements OnFailureListener {
    public final HmsIapClient client;
    public final boolean purchaseFlow;
    public final Context context;
    public final HmsIapClient.EnvCallback callback;

    public EnvReadyFailureListener(HmsIapClient client, boolean purchaseFlow, Context context, HmsIapClient.EnvCallback callback) {
        this.client = client;
        this.purchaseFlow = purchaseFlow;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Exception e) {
        this.client.onEnvFailed(this.purchaseFlow, this.context, this.callback, e);
    }
}
