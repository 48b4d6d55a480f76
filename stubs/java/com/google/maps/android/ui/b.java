// Stand-in for android-maps-utils' IconGenerator (obfuscated name ui.b): draws its content view,
// with the given background and text, into a bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class b {
    private final Context context;
    private final FrameLayout container;
    private TextView textView;

    public b(Context context) {
        this.context = context;
        container = new FrameLayout(context);
    }

    /** setContentView; the view is the TextView that shows the icon text. */
    public void a(View contentView) {
        container.removeAllViews();
        container.addView(contentView);
        // Casts the content view itself, so a view that is not a TextView throws
        // ClassCastException; the library's IconGenerator looks up its text view by id inside the
        // content and keeps null when there is none.
        textView = (TextView) contentView;
    }

    /** setTextAppearance */
    public void a(int resId) {
        textView.setTextAppearance(context, resId);
    }

    /** setBackground; the background's padding goes around the content. */
    public void a(Drawable background) {
        container.setBackground(background);
        Rect padding = new Rect();
        background.getPadding(padding);
        container.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /** makeIcon: measures, lays out and draws the content with this text. */
    public Bitmap a(String text) {
        textView.setText(text);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(spec, spec);
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();
        container.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(icon));
        return icon;
    }
}
