package services;

/** Whether Huawei's services (AGConnect, IAP) are in this build. */
public final class HmsAvailability {

    private HmsAvailability() {
    }

    public static boolean isAvailable() {
        return GmsAvailability.present("com.huawei.hms.iap.Iap");
    }
}
