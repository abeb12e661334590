/* Stand-in for Glide (not served here): only the members the app calls. A load reads a URL or a file
 * on a background thread, decodes it with BitmapFactory and hands the result over on the main thread.
 * With DiskCacheStrategy.DATA the fetched bytes are kept in Glide's disk cache folder under Glide's
 * key (the hex SHA-256 of the model string) and read from there next time. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;

public class RequestBuilder<T> {
    private final Context context;
    private final boolean asBitmap;
    private String model;
    private DiskCacheStrategy diskCacheStrategy;
    private int placeholderId;
    private int errorId;

    RequestBuilder(Context context, boolean asBitmap) {
        this.context = context;
        this.asBitmap = asBitmap;
    }

    public RequestBuilder<T> load(String model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        this.diskCacheStrategy = strategy;
        return this;
    }

    public RequestBuilder<T> placeholder(int resourceId) {
        this.placeholderId = resourceId;
        return this;
    }

    public RequestBuilder<T> error(int resourceId) {
        this.errorId = resourceId;
        return this;
    }

    /** The image is set without a cross-fade. */
    public RequestBuilder<T> transition(BitmapTransitionOptions options) {
        return this;
    }

    /**
     * Unlike Glide, which throws when into(ImageView) is called off the main thread and cancels
     * the view's earlier request, this stub checks no thread and cancels nothing, so an older,
     * slower load can overwrite a newer one.
     */
    public void into(ImageView view) {
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        start(view::setImageBitmap, () -> {
            if (errorId != 0) {
                view.setImageResource(errorId);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void into(SimpleTarget<T> target) {
        start(bitmap -> target.onResourceReady(
                        (T) (asBitmap ? bitmap : new BitmapDrawable(context.getResources(), bitmap)), null),
                () -> target.onLoadFailed(errorId != 0 ? context.getDrawable(errorId) : null));
    }

    /** Fetches (and with DATA, caches) the data without showing it. */
    public void preload() {
        start(bitmap -> { }, () -> { });
    }

    private void start(Consumer<Bitmap> onReady, Runnable onFailed) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = fetch();
            } catch (IOException e) {
                Log.w("Glide", "Load failed for " + model, e);
            }
            Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (result != null) {
                    onReady.accept(result);
                } else {
                    onFailed.run();
                }
            });
        }, "glide-load").start();
    }

    private Bitmap fetch() throws IOException {
        File cacheFile = null;
        // Only DATA touches the disk here; Glide's default strategy, AUTOMATIC, also caches, but a
        // builder given no strategy caches nothing in this stub.
        if (diskCacheStrategy == DiskCacheStrategy.DATA) {
            File cacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
            cacheFile = new File(cacheDir, cacheKey(model) + ".0");
        }
        byte[] data;
        if (cacheFile != null && cacheFile.exists()) {
            data = Files.readAllBytes(cacheFile.toPath());
        } else {
            try (InputStream in = open(model)) {
                data = in.readAllBytes();
            }
            if (cacheFile != null) {
                cacheFile.getParentFile().mkdirs();
                File temp = new File(cacheFile.getPath() + ".tmp");
                Files.write(temp.toPath(), data);
                temp.renameTo(cacheFile);
            }
        }
        // Decodes at full size, where Glide downsamples to the target's size; there is no memory
        // cache either.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("Cannot decode an image from " + model);
        }
        return bitmap;
    }

    private static InputStream open(String model) throws IOException {
        if (!model.contains("://")) {
            return new FileInputStream(model);
        }
        URLConnection connection = new URL(model).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    private static String cacheKey(String model) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Util.sha256BytesToHex(digest.digest(model.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
