package com.pkmmte.circularimageview;

public final class R {
    public static final class attr {
        public static final int border = 2130772006;
        public static final int border_color = 2130772007;
        public static final int border_width = 2130772008;
        public static final int selector = 2130772009;
        public static final int selector_color = 2130772010;
        public static final int selector_stroke_color = 2130772011;
        public static final int selector_stroke_width = 2130772012;
        public static final int shadow = 2130772013;
        public static final int circularImageViewStyle = 2130772014;
    }
    public static final class styleable {
        /**
         * Attributes of the CircularImageView.
         @attr name com.pkmmte.circularimageview:border
         @attr name com.pkmmte.circularimageview:border_color
         @attr name com.pkmmte.circularimageview:border_width
         @attr name com.pkmmte.circularimageview:selector
         @attr name com.pkmmte.circularimageview:selector_color
         @attr name com.pkmmte.circularimageview:selector_stroke_color
         @attr name com.pkmmte.circularimageview:selector_stroke_width
         @attr name com.pkmmte.circularimageview:shadow
         */
        public static final int[] CircularImageView = {
            0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029,
            0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d
        };
        /**
         @attr ref com.pkmmte.circularimageview.R.styleable#CustomCircularImageViewTheme_circularImageViewStyle
         */
        public static final int[] CustomCircularImageViewTheme = {
            0x7f01002e
        };
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CustomCircularImageViewTheme_circularImageViewStyle
         * attribute's value can be found in the 
         @see #CustomCircularImageViewTheme
         * array.
         */
        public static final int CustomCircularImageViewTheme_circularImageViewStyle = 0;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_border
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_border = 0;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_border_color
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_border_color = 1;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_border_width
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_border_width = 2;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_selector
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_selector = 3;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_selector_color
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_selector_color = 4;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_selector_stroke_color
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_selector_stroke_color = 5;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_selector_stroke_width
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_selector_stroke_width = 6;
        /**
         * This symbol is the offset where the 
         @attr ref com.pkmmte.circularimageview.R.styleable#CircularImageView_shadow
         * attribute's value can be found in the 
         @see #CircularImageView
         * array.
         */
        public static final int CircularImageView_shadow = 7;
    }
}
