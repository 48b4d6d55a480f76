// Stand-in for android-maps-utils' SquareTextView (obfuscated name ui.c): a plain TextView here.
package com.google.maps.android.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * Not squared on measure, unlike the library's SquareTextView, which makes width and height equal.
 */
public class c extends TextView {
    public c(Context context) {
        super(context);
    }
}
