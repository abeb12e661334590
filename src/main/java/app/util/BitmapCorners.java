/*
 * Produces a copy of a bitmap with some or all corners rounded. roundCorners first paints an
 * opaque black mask of the wanted shape onto a transparent canvas, choosing one draw helper by the
 * corners code. It then draws the source with SRC_IN, so source pixels survive only where the mask
 * is opaque. Each one-side helper pairs a plain rectangle with a rounded rectangle twice the
 * radius deep. The rounded rectangle's far corners then fall inside the plain one, and only the
 * chosen side stays rounded.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 对图片进行圆角处理
 */
public abstract class BitmapCorners {

    //画全部的圆角
    private static void drawAllCorners(Canvas canvas, Paint paint, int corner, int width, int height) {
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, (float) corner, (float) corner, paint);
    }

    //画下边的圆角
    private static void drawBottomCorners(Canvas canvas, Paint paint, int corner, int width, int height) {
        //画一个直角矩形
        Rect r1 = new Rect(0, 0, width, height - corner);
        canvas.drawRect(r1, paint);
        //画一个底部圆角RoundRect
        RectF rect = new RectF(0, height - corner * 2, width, height);
        canvas.drawRoundRect(rect, (float) corner, (float) corner, paint);
    }

    //画左边的圆角
    private static void drawLeftCorners(Canvas canvas, Paint paint, int corner, int width, int height) {
        //画一个直角矩形
        Rect r1 = new Rect(corner, 0, width, height);
        canvas.drawRect(r1, paint);
        //画一个左边圆角RoundRect
        RectF rect = new RectF(0, 0, corner * 2, height);
        canvas.drawRoundRect(rect, (float) corner, (float) corner, paint);
    }

    //画右边的圆角
    private static void drawRightCorners(Canvas canvas, Paint paint, int corner, int width, int height) {
        //画一个直角矩形
        Rect r1 = new Rect(0, 0, width - corner, height);
        canvas.drawRect(r1, paint);
        //画一个右边圆角RoundRect
        RectF rect = new RectF(width - corner * 2, 0, width, height);
        canvas.drawRoundRect(rect, (float) corner, (float) corner, paint);
    }


    //画上边的圆角
    private static void drawTopCorners(Canvas canvas, Paint paint, int corner, int width, int height) {
        //画一个直角矩形
        Rect r1 = new Rect(0, corner, width, height);
        canvas.drawRect(r1, paint);
        //画一个上面圆角RoundRect
        RectF rect = new RectF(0, 0, width, corner * 2);
        // For a 100x60 bitmap with corner 10, the plain rect covers y 10 to 60 and this rounded
        // rect covers y 0 to 20, so its lower curves are hidden and only the top two corners show
        // rounded.
        canvas.drawRoundRect(rect, (float) corner, (float) corner, paint);
    }

    /**
     * corners 圆角位置，
     * bitmap 需要处理的图片，
     * corner 圆角大小
     */
    public static Bitmap roundCorners(int corners, Bitmap bitmap, int corner) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);
            canvas.drawARGB(0, 0, 0, 0);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);

            // Only 547120, 647120, 747120 and 847120 pick a single side; any other value rounds
            // all four corners.
            if (547120 == corners) {
                drawTopCorners(canvas, paint, corner, width, height);
            } else if (647120 == corners) {
                drawLeftCorners(canvas, paint, corner, width, height);
            } else if (747120 == corners) {
                drawRightCorners(canvas, paint, corner, width, height);
            } else if (847120 == corners) {
                drawBottomCorners(canvas, paint, corner, width, height);
            } else {
                drawAllCorners(canvas, paint, corner, width, height);
            }

            // SRC_IN keeps each source pixel scaled by the mask's alpha, so the black colour
            // itself never shows and the anti-aliased mask edges give soft corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            //把 bitmap 画到 outBitmap 上
            final Rect src = new Rect(0, 0, width, height);
            canvas.drawBitmap(bitmap, src, src, paint);
            return outBitmap;
        } catch (Exception e) {
            // A failure such as a null or zero-sized bitmap returns the input unchanged, which is
            // null for a null input.
            return bitmap;
        }
    }

}
