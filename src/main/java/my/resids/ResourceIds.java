/*
 * Holds styleable attribute-id arrays and, for each array, the index constants used to read a
 * TypedArray obtained with that array. Each index constant names one position in its array, so the
 * array and its indices must be changed together. The numbers themselves are only matched against
 * each other, never computed.
 */
package my.resids;

public final class ResourceIds {
    public final static class Styleables {
        /**
         * The three AdsAttrs indices 0, 1 and 2 follow the order in which the constants are
         * declared.
         */
        public static final int[] AdsAttrs = new int[]{2130771968, 2130771969, 2130771970};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        /**
         * The FontFamily indices do not follow declaration order: fontProviderCerts is 3, so it
         * reads the fourth element, while fontProviderPackage is 1 and reads the second.
         */
        public static final int[] FontFamily = new int[]{2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamilyFont = new int[]{2130771977, 2130771978, 2130771979};
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;

        /**
         * The ten NumberProgressBar indices cover 0 to 9, each used once. For example,
         * progress_reached_color is 3 and reads the fourth id, and progress_unreached_color is 2.
         */
        public static final int[] NumberProgressBar = new int[]{2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989};
        public static final int NumberProgressBar_progress_current = 0;
        public static final int NumberProgressBar_progress_max = 1;
        public static final int NumberProgressBar_progress_reached_bar_height = 4;
        public static final int NumberProgressBar_progress_reached_color = 3;
        public static final int NumberProgressBar_progress_text_color = 7;
        public static final int NumberProgressBar_progress_text_offset = 8;
        public static final int NumberProgressBar_progress_text_size = 6;
        public static final int NumberProgressBar_progress_text_visibility = 9;
        public static final int NumberProgressBar_progress_unreached_bar_height = 5;
        public static final int NumberProgressBar_progress_unreached_color = 2;

        /**
         * With a single element, the only valid index is 0.
         */
        public static final int[] Themes = new int[]{2130771990};
        public static final int Themes_numberProgressBarStyle = 0;
    }
}
