package nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ads.core.BaseAd;
import app.util.Logger;
import co.mellevel.lib.stat.executor.TaskExecutor;

/**
 * A native ad: its texts and images are laid out by the screen that shows it, which binds its view
 * to the ad for impressions and clicks.
 */
public abstract class BaseNativeAd extends BaseAd {
    private static final String TAG = "BaseNativeAd";

    public String title;
    public String description;
    public String callToAction;
    public String iconUrl;
    public String imageUrl;
    public Bitmap imageBitmap;
    public Bitmap iconBitmap;
    protected boolean imageLoaded;
    protected boolean iconLoaded;

    /**
     * Makes the view show this ad: impressions are counted and clicks go to the ad.
     */
    public abstract void bindView(View view);

    /**
     * Frees the view bound last.
     */
    public abstract void unbindView();

    /**
     * Called when an image arrived; an ad whose content is complete tells its listeners.
     */
    void tryShowAd() {
    }

    /**
     * Downloads the image to the file, then decodes it. On the main thread afterwards: the ad is
     * told through tryShowAd, or a failure goes to the listener's onAdShowStart.
     */
    protected void downloadImage(String filePath) {
        download(imageUrl, filePath, true);
    }

    protected void downloadIcon(String filePath) {
        download(iconUrl, filePath, false);
    }

    private void download(String url, String filePath, boolean image) {
        TaskExecutor.getInstance().execute(() -> {
            Bitmap bitmap = null;
            try {
                File file = new File(filePath);
                File tmp = new File(filePath + ".tmp");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                bitmap = BitmapFactory.decodeFile(tmp.getPath());
                if (bitmap != null && !tmp.renameTo(file)) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    tmp.delete();
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.warn(TAG, "download %s: %s", url, e.getMessage());
            }
            Bitmap result = bitmap;
            mainHandler.post(() -> onDownloaded(result, image));
        });
    }

    private void onDownloaded(Bitmap bitmap, boolean image) {
        if (bitmap == null) {
            reportLoadFail("download_failed");
            if (listener != null) {
                listener.onAdShowStart();
            }
            return;
        }
        if (image) {
            imageBitmap = bitmap;
            imageLoaded = true;
            reportLoaded();
        } else {
            iconBitmap = bitmap;
            iconLoaded = true;
        }
        tryShowAd();
    }
}
