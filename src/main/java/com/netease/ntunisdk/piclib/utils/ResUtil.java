/*
 * Resolves resource ids by name and type in the app's own package through Resources.getIdentifier,
 * which gives 0 for a name it cannot find. Resolved colors and strings are kept in static caches.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;

import androidx.collection.ArrayMap;

public class ResUtil {
    //对于下面的变量，请勿改动，值需要一样的。
    public static final String LAYOUT = "layout";
    public static final String ID = "id";
    public static final String DRAWABLE = "drawable";
    public static final String STYLE = "style";
    public static final String COLOR = "color";
    public static final String STRING = "string";

    public static int getResId(Context context, String resName_type, String resName) {
        return context.getResources().getIdentifier(resName, resName_type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String resName) {
        return getResId(context, LAYOUT, resName);
    }

    public static int getIdId(Context context, String resName) {
        return getResId(context, ID, resName);
    }

    public static int getDrawableId(Context context, String resName) {
        return getResId(context, DRAWABLE, resName);
    }

    public static int getStyleId(Context context, String resName) {
        return getResId(context, STYLE, resName);
    }

    /**
     * Keyed by name only, and nothing here clears them, so a value is fixed after the first lookup
     * even if the locale or configuration changes. ArrayMap is unsynchronized.
     */
    public static ArrayMap<String, Integer> colorCache = new ArrayMap<>();
    public static ArrayMap<String, String> stringCache = new ArrayMap<>();

    /**
     * Returns the resolved color value. A name with no match gives id 0, which Resources.getColor
     * rejects with Resources.NotFoundException.
     */
    public static int getColor(Context context, String resName) {
        Integer color = colorCache.get(resName);
        if (null == color) {
            color = context.getResources().getColor(getResId(context, COLOR, resName));
            colorCache.put(resName, color);
        }
        return color;
    }

    public static String getString(Context context, String resName) {
        String string = stringCache.get(resName);
        if (null == string) {
            // An unknown name gives id 0 here as well, which Resources.getString rejects with
            // Resources.NotFoundException, so nothing is cached.
            string = context.getResources().getString(getResId(context, STRING, resName));
            stringCache.put(resName, string);
        }
        return string;
    }
}
