// Stands in for com.pf.common.utility.ResourceUtils of the vendor common library: reads the app's resources.
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.pf.common.AppContext;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    private static Resources res() {
        return AppContext.get().getResources();
    }

    public static String getString(int resId) {
        return res().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return res().getString(resId, args);
    }

    /** Shrunk name of {@link #getString(int)}. */
    public static String e(int resId) {
        return getString(resId);
    }

    public static CharSequence getText(int resId) {
        return res().getText(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AppContext.get(), resId);
    }

    /** Shrunk name of {@link #getColor(int)}. */
    public static int c(int resId) {
        return getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(AppContext.get(), resId);
    }

    public static float getDimension(int resId) {
        return res().getDimension(resId);
    }

    /** The dimensions of the resources added up (one id: that dimension). */
    public static float getDimension(int... resIds) {
        return getDimensionSum(resIds);
    }

    /** Shrunk name of {@link #getDimension(int)}. */
    public static float b(int resId) {
        return getDimension(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return res().getDimensionPixelSize(resId);
    }

    public static int getDimen(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int dimenToPixels(int resId) {
        return getDimensionPixelSize(resId);
    }

    /** The sum of the dimensions, in pixels. */
    public static float getDimensionSum(int... resIds) {
        float sum = 0;
        for (int id : resIds) {
            sum += getDimension(id);
        }
        return sum;
    }

    public static float sumDimensions(int... resIds) {
        return getDimensionSum(resIds);
    }

    /** Shrunk name of {@link #getDimensionSum(int...)}, in whole pixels. */
    public static int a(int... resIds) {
        return (int) getDimensionSum(resIds);
    }

    /** Density-independent pixels to pixels. */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res().getDisplayMetrics());
    }

    public static int getDisplayWidth() {
        return res().getDisplayMetrics().widthPixels;
    }
}
