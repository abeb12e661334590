package ads.core;

/**
 * The load and show logic of an ad whose network's SDK is not in this build, so it never
 * initialises: a load reports its start, then fails with "sdk_not_initialized" on the main
 * handler, and a show reports a show failure. Each such ad holds one and forwards to it.
 */
public final class MissingSdk {
    private final BaseAd ad;
    private boolean loading;

    public MissingSdk(BaseAd ad) {
        this.ad = ad;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Call after BaseAd.load, which creates the main handler.
     */
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        ad.reportLoadStart();
        BaseAd.mainHandler.post(() -> {
            loading = false;
            ad.reportLoadFail("sdk_not_initialized");
        });
    }

    public boolean show() {
        ad.reportShowFail(false);
        return false;
    }
}
