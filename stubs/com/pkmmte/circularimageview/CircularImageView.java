package com.pkmmte.circularimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for com.pkmmte.circularimageview.CircularImageView (that package is not served): the
 * served successor com.pkmmte.view.CircularImageView (circularimageview 1.1) under the old name,
 * with its setBorderColor, setBorderWidth and addShadow.
 */
public class CircularImageView extends com.pkmmte.view.CircularImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
