/*
 * Shows short or long toasts from strings or resource ids, with one 2000 ms cooldown shared by all
 * four methods through a static timestamp. A call inside the cooldown is dropped without touching
 * the timestamp, and a shown toast restarts it.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * 吐司工具类
 */
public abstract class ToastUtils {

    private static long lastToastTime = 0;

    private static boolean isToastCooldownOver() {
        // After a toast at 10000 ms, a call at 11999 is dropped and a call at 12000 is shown.
        return System.currentTimeMillis() - lastToastTime >= 2000;
    }

    /** 提示长时间
     *
     * @param context   Context.
     * @param resId  字符串资源 id.
     */
    public static void showLongToastResId(Context context, int resId) {
        if (!isToastCooldownOver()) {
            return;
        }
        try {
            Resources res = context.getResources();
            String msg = res.getString(resId);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {

        }
        lastToastTime = System.currentTimeMillis();
    }

    /** 提示长时间
     *
     * @param context   Context.
     * @param msg  String.
     */
    public static void showLongToast(Context context, String msg) {
        if (!isToastCooldownOver()) {
            return;
        }
        // Unlike the resource-id versions, an exception here propagates and the timestamp stays
        // unchanged.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        lastToastTime = System.currentTimeMillis();
    }

    /** 提示短时间
     *
     * @param context   Context.
     * @param resId  字符串资源 id.
     */
    public static void showShortToastResId(Context context, int resId) {
        if (!isToastCooldownOver()) {
            return;
        }
        try {
            Resources res = context.getResources();
            String msg = res.getString(resId);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { }
        lastToastTime = System.currentTimeMillis();
    }

    /** 提示短时间
     *
     * @param context   Context.
     * @param msg  String.
     */
    public static void showShortToast(Context context, String msg) {
        if (!isToastCooldownOver()) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

}
