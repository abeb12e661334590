/*
 * Wraps Glide for two kinds of image load. loadImage and its ad shortcuts bind a URL straight into
 * an ImageView with a placeholder, an error drawable and a cross-fade. loadBitmap instead decodes
 * a URL to a Bitmap and hands it to an ImageCallback rather than to a view. The shortcuts only fix
 * the drawables and pick DiskCacheStrategy.DATA, which keeps the downloaded source data on disk.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class ImageLoader {
    public static void loadAdIcon(Context context, String url, ImageView view) {
        loadImage(context, url, view, R.drawable.native_ad_load_icon,
                R.drawable.native_ad_load_icon, DiskCacheStrategy.DATA);
    }

    public static void loadAdImage(Context context, String url, ImageView view) {
        loadImage(context, url, view, R.drawable.native_ad_load_image,
                R.drawable.native_ad_load_image, DiskCacheStrategy.DATA);
    }

    public static void loadImage(Context context, String url, ImageView view,
                                 int placeHolderRes, int errorRes, DiskCacheStrategy strategy) {
        // A null view or context or an empty URL makes the call a silent no-op, so the placeholder
        // is not shown either.
        if (view == null || context == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The application context gives an application-scoped request manager, so the load is not
        // paused or cleared with an activity's lifecycle.
        Glide.with(context.getApplicationContext()).asBitmap().load(url)
                .diskCacheStrategy(strategy)
                .placeholder(placeHolderRes)
                .error(errorRes)
                .transition(BitmapTransitionOptions.withCrossFade())
                .into(view);
    }

    public static void loadBitmap(Context context, String url, final ImageCallback callback) {
        // Unlike loadImage, the caller's own context is passed to Glide, so request scoping
        // follows that context, and the URL is not checked here.
        RequestManager requestManager = Glide.with(context);
        requestBitmap(requestManager, url, callback);
    }

    private static void requestBitmap(RequestManager requestManager, String url, final ImageCallback callback) {
        requestManager
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // With a null callback both outcomes are dropped silently.
                        if (callback != null)
                            callback.onLoadFailed();
                    }

                    @Override
                    public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                        deliver(resource, transition);
                    }

                    private void deliver(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        if (callback != null)
                            callback.onBitmapLoaded(bitmap);
                    }
                });
    }
}
