/*
 * Draws map markers for clusters and for single people. Clusters get a round icon in the highlight
 * colour, cached per bucket, and a person gets the loaded avatar or a default person drawable. The
 * constructor builds the icon background from a semi-transparent white oval with the coloured oval
 * inset 3 dp inside it, so the white shows as a ring. setHighlightColor clears the icon cache when
 * the colour changes, so icons in the old colour are not reused.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.a.b_2;

final class ClusterRenderer extends com.google.maps.android.a.b.b {
    final MapFragment owner;

    // Generates the cluster icons.
    private final com.google.maps.android.ui.b iconGenerator;
    /**
     * This same drawable is the inset layer of the background, so setting its paint colour before
     * an icon is made recolours that icon.
     */
    private ShapeDrawable circleDrawable;

    private int color;
    private final float density;

    private SparseArray<com.google.android.gms.maps.model.a_2> iconCache = new SparseArray<>();

    public ClusterRenderer(MapFragment owner, com.google.maps.android.a.c clusterManager, int color) {
        super(owner.getActivity().getApplicationContext(), owner.getMap(), clusterManager);
        this.owner = owner;
        setHighlightColor(color);

        Context context = owner.getActivity().getApplicationContext();

        density = context.getResources().getDisplayMetrics().density;
        iconGenerator = new com.google.maps.android.ui.b(context);
        com.google.maps.android.ui.c textView = new com.google.maps.android.ui.c(context);

        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setId(R.id.text);
        
        // Example: at density 2 the padding is 24 px and the ring stroke is 6 px; the int casts
        // drop fractional pixels.
        int twelveDpi = (int) (12 * density);
        textView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
        
        iconGenerator.a(textView);
        iconGenerator.a(R.style.ClusterIcon_TextAppearance);
        
        circleDrawable = new ShapeDrawable(new OvalShape());
        ShapeDrawable outlineDrawable = new ShapeDrawable(new OvalShape());
        
        outlineDrawable.getPaint().setColor(0x80ffffff); // Semi-transparent white.
        LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[] { outlineDrawable, circleDrawable  });
        int strokeWidth = (int) (density * 3);
        // Layer 1 is circleDrawable, and insetting it by the stroke width leaves that much of the
        // white oval visible around it.
        backgroundDrawable.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        
        iconGenerator.a(backgroundDrawable);
    }

    @Override
    protected final void a(com.google.maps.android.a.a_2 cluster, MarkerOptions markerOptions) {
        // Draw multiple people; icons are cached per bucket.
        int bucket = a(cluster);
        // The cache key is the bucket alone, so colour changes must clear it in setHighlightColor.
        com.google.android.gms.maps.model.a_2 descriptor = iconCache.get(bucket);
        
        if (descriptor == null) {
            // The colour is set each time a new icon is made, because setHighlightColor may have
            // changed it since the last one.
            circleDrawable.getPaint().setColor(color);
            descriptor = com.google.android.gms.maps.model.b.a(iconGenerator.a(a(bucket)));
            iconCache.put(bucket, descriptor);
        }
        markerOptions.e_2 = descriptor;
        markerOptions.a();
    }

    @Override
    protected final void a(b_2 item, MarkerOptions markerOptions) {
        // Draw a single person.
        final MapMarker profile = (MapMarker) item;
        ActMain activity = (ActMain) owner.getActivity();
        MarkerOptions resultMarker = markerOptions.a();

        resultMarker.b = new LatLng(profile.user.latitude, profile.user.longitude);
        resultMarker.h = false;
        resultMarker.c = profile.user.getDisplayName(activity, activity.teams);

        // The avatar is used only when it exists, has finished loading and has a bitmap; otherwise
        // the default person drawable is shown.
        if (profile.avatar != null && !profile.avatar.loading && profile.avatar.bitmap != null) {
            markerOptions.e_2 = com.google.android.gms.maps.model.b.a(profile.avatar.bitmap);
        }
        else {
            markerOptions.e_2 = com.google.android.gms.maps.model.b.a(R.drawable.icon_person);
        }
    }

    @Override
    protected final boolean b(com.google.maps.android.a.a_2 cluster) {
        // Render as a cluster only when it holds more than one item.
        return cluster.c() > 1;
    }

    public final void setHighlightColor(int color) {
        // Checking first keeps the cached icons when the same colour is set again.
        if (this.color != color) {
            this.color = color;
            this.iconCache.clear();
        }
    }
}
