package com.obtenia;

public final class R {

    public static final class drawable {
        public static final int ic_launcher=0x7f0200b4;
    }

    public static final class string {
        public static final int app_name=0x7f05005c;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f080002;
        public static final int AppDialogThem=0x7f080042;
        public static final int AppTheme=0x7f080043;
    }

    /**
     * Attributes that can be used with a
     * <code>&lt;com.obtenia&gt;&lt;/com.obtenia&gt;</code>.
     */
    public static final class styleable {
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_columnCount
         */
        public static final int ObteNiaAttrs_android_columnCount = 19;
        /**
         * 
         * @attr ref
         *       android.R.styleable#ObteNiaAttrs_android_horizontalSpacing
         */
        public static final int ObteNiaAttrs_android_horizontalSpacing = 14;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_fadeScrollbars
         */
        public static final int ObteNiaAttrs_android_fadeScrollbars = 18;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_padding
         */
        public static final int ObteNiaAttrs_android_padding = 7;
        /**
         * 
         * @attr ref
         *       android.R.styleable#ObteNiaAttrs_android_verticalSpacing
         */
        public static final int ObteNiaAttrs_android_verticalSpacing = 15;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_isScrollContainer
         */
        public static final int ObteNiaAttrs_android_isScrollContainer = 16;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_paddingBottom
         */
        public static final int ObteNiaAttrs_android_paddingBottom = 11;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_paddingRight
         */
        public static final int ObteNiaAttrs_android_paddingRight = 10;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_paddingTop
         */
        public static final int ObteNiaAttrs_android_paddingTop = 9;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_paddingLeft
         */
        public static final int ObteNiaAttrs_android_paddingLeft = 8;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_scrollbarSize
         */
        public static final int ObteNiaAttrs_android_scrollbarSize = 0;
        /**
         * 
         * @attr ref
         *       android.R.styleable#ObteNiaAttrs_android_scrollbarThumbHorizontal
         */
        public static final int ObteNiaAttrs_android_scrollbarThumbHorizontal = 1;
        /**
         * 
         * @attr ref
         *       android.R.styleable#ObteNiaAttrs_android_scrollbarThumbVertical
         */
        public static final int ObteNiaAttrs_android_scrollbarThumbVertical = 2;
        /**
         * 
         * @attr ref
         *       android.R.styleable#ObteNiaAttrs_android_scrollbarTrackHorizontal
         */
        public static final int ObteNiaAttrs_android_scrollbarTrackHorizontal = 3;
        /**
         * 
         * @attr ref
         *       android.R.styleable#ObteNiaAttrs_android_scrollbarTrackVertical
         */
        public static final int ObteNiaAttrs_android_scrollbarTrackVertical = 4;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_scrollbarStyle
         */
        public static final int ObteNiaAttrs_android_scrollbarStyle = 5;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_scrollbars
         */
        public static final int ObteNiaAttrs_android_scrollbars = 12;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_saveEnabled
         */
        public static final int ObteNiaAttrs_android_saveEnabled = 13;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_scrollY
         */
        public static final int ObteNiaAttrs_android_scrollY = 6;
        /**
         * 
         * @attr ref android.R.styleable#ObteNiaAttrs_android_scrollbarFadeDuration
         */
        public static final int ObteNiaAttrs_android_scrollbarFadeDuration = 17;
        /**
         * Attributes that can be used with a
         * <code>&lt;com.obtenia</code>.
         * 
         * @see #ObteNiaAttrs_android_columnCount
         * @see #ObteNiaAttrs_android_fadeScrollbars
         * @see #ObteNiaAttrs_android_horizontalSpacing
         * @see #ObteNiaAttrs_android_isScrollContainer
         * @see #ObteNiaAttrs_android_padding
         * @see #ObteNiaAttrs_android_paddingBottom
         * @see #ObteNiaAttrs_android_paddingLeft
         * @see #ObteNiaAttrs_android_paddingRight
         * @see #ObteNiaAttrs_android_paddingTop
         * @see #ObteNiaAttrs_android_saveEnabled
         * @see #ObteNiaAttrs_android_scrollY
         * @see #ObteNiaAttrs_android_scrollbarFadeDuration
         * @see #ObteNiaAttrs_android_scrollbarSize
         * @see #ObteNiaAttrs_android_scrollbarStyle
         * @see #ObteNiaAttrs_android_scrollbarThumbHorizontal
         * @see #ObteNiaAttrs_android_scrollbarThumbVertical
         * @see #ObteNiaAttrs_android_scrollbarTrackHorizontal
         * @see #ObteNiaAttrs_android_scrollbarTrackVertical
         * @see #ObteNiaAttrs_android_scrollbars
         * @see #ObteNiaAttrs_android_verticalSpacing
         */
        public static final int[] ObteNiaAttrs = {
            0x01010063, 0x01010064, 0x01010065, 0x01010066,
            0x01010067, 0x0101007f, 0x010100d3, 0x010100d5,
            0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9,
            0x010100de, 0x010100e7, 0x01010114, 0x01010115,
            0x0101024e, 0x010102a8, 0x010102aa, 0x01010377
        };
    };
}
