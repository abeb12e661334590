/*
 * Returns the shared ProfileStore, or throws VipStatus's unsupported-operation exception when
 * VipStatus.PROFILE_STORE reports it is unsupported.
 */
package androidx.webkit;

import webkitcompat.ProfileStoreHolder;
import webkitcompat.VipStatus;

public abstract class c_2 {
    public static ProfileStore a() {
        if (!VipStatus.PROFILE_STORE.isSupported()) {
            throw VipStatus.unsupportedOperation();
        }
        return ProfileStoreHolder.getInstance();
    }
}
