/*
 * Loads remote images through Glide with source-data disk caching, and checks whether lists of
 * URLs are already stored on disk. The check opens a DiskLruCache over the
 * image_manager_disk_cache folder and names each entry by the SHA-256 hex that sha256Key derives
 * from the URL. It then starts a Glide preload for every URL whose entry is missing.
 */
package app.common;

import com.bumptech.glide.util.Util;

import com.bumptech.glide.signature.EmptySignature;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.disklrucache.DiskLruCache;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 图片加载工具类
 */
public abstract class ImageUtils {

    /**
     * 加载图片
     *
     * @param view      View
     * @param imageUrl  图片地址
     */
    public static void loadImage(Context context, String imageUrl, ImageView view) {
        if (view == null || context == null || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        // The application context ties the request to the app rather than to an activity's
        // lifecycle.
        Context ctx = context.getApplicationContext();
        Glide.with(ctx).asBitmap()
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(view);
    }

    /**
     * Returns null for an empty key or when hashing throws.
     */
    private static String sha256Key(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String cacheKey;
        try {
            Key digest = EmptySignature.obtain();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(key.getBytes("UTF-8"));
            // The URL's UTF-8 bytes go into the digest first, followed by the empty signature's
            // contribution, and the result is rendered as hex by Glide's helper.
            digest.updateDiskCacheKey(messageDigest);
            byte[] bytes = messageDigest.digest();
            cacheKey = Util.sha256BytesToHex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cacheKey;
    }

    /**
     * 批量检测图片缓存命中情况，并触发未命中项的预加载。
     *
     * @param context   当前上下文
     * @param imageUrls 待检测图片地址列表
     * @return 仅当所有图片均命中缓存时返回 true
     */
    public static boolean preloadImageList(Context context, List<String> imageUrls) {
        if (context == null || imageUrls == null || imageUrls.isEmpty()) {
            return false;
        }
        DiskLruCache diskLruCache = null;
        try {
            File cacheDir = new File(context.getCacheDir(), "image_manager_disk_cache");
            // 缓存上限 250MB
            diskLruCache = DiskLruCache.open(cacheDir, 1, 1, 262144000L);
            boolean everyCached = true;
            Iterator<String> iterator = imageUrls.iterator();
            while (iterator.hasNext()) {
                String url = iterator.next();
                String cacheKey = sha256Key(url);
                if (TextUtils.isEmpty(cacheKey)) {
                    // An unusable URL ends the check at once with false, so URLs after it are
                    // neither checked nor preloaded; the finally block still closes the cache.
                    return false;
                }
                DiskLruCache.Value diskCache = diskLruCache.get(cacheKey);
                // An entry counts only if its value file exists on disk, not merely because the
                // cache returns a value for the key.
                boolean hasCacheItem = diskCache != null
                        && diskCache.getFile(0) != null
                        && diskCache.getFile(0).exists();
                if (!hasCacheItem) {
                    Glide.with(context).load(url)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .preload();
                }
                // Every URL is still visited after a miss. For example, with three URLs and the
                // second missing, only the second is preloaded and the result is false.
                everyCached &= hasCacheItem;
            }
            return everyCached;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (diskLruCache != null) {
                try {
                    diskLruCache.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception.
        return false;
    }

    /**
     * 数组形式的缓存检测入口，转发至列表方法复用逻辑。
     *
     * @param context 当前上下文
     * @param urls    图片地址数组
     * @return 仅当所有图片均命中缓存时返回 true
     */
    public static boolean preloadImageArray(Context context, String... urls) {
        if (context == null || urls == null || urls.length == 0) {
            return false;
        }
        // Null or empty arrays give false, the same as the list method.
        return preloadImageList(context, Arrays.asList(urls));
    }

}
