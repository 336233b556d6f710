/*
 * Shared constants: four integer option categories numbered 1 to 4 and three option-name strings,
 * with no behavior of their own.
 */
package tv.danmaku.ijk.media.player;

public class Constants {
    public static final int AV_OPT_CATEGORY_FORMAT = 1;
    public static final int AV_OPT_CATEGORY_CODEC = 2;
    public static final int AV_OPT_CATEGORY_SWS = 3;
    public static final int AV_OPT_CATEGORY_PLAYER = 4;

    public static final String OPT_NAME_ENABLE_ACCURATE_SEEK = "enable-accurate-seek";
    public static final String OPT_NAME_ENABLE_SUBTITLE = "enable-subtitle";

    /**
     * Unlike the two names above, this string lacks the enable- prefix its constant name carries.
     */
    public static final String OPT_NAME_ENABLE_START_ON_PREPARED = "start-on-prepared";
}
