/*
 * An ImageView that shows an image fetched through BitmapCache for a URL and a set of drawing
 * options. Until the bitmap arrives, it shows a default resource or transparency. It keeps one
 * live CachedBitmap request and registers itself as that request's callback. It ignores callbacks
 * from requests it has since dropped. Changing the URL, diameter, border or colour cancels the
 * current request and starts another. The request is cancelled on detach from a window and made
 * again on attach.
 */
package com.cylara.android.matchmaker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CachedImageView extends ImageView implements BitmapCallback {

	private String imageUrl = null;
	private int defaultImage = 0;
	private int diam = 0;
	int borderThickness = 0;
	int circleColour = 0;
	/**
	 * The only request whose callback is honoured; null when there is nothing loading or after a
	 * cancel.
	 */
	private CachedBitmap request = null;
	private int width = 0;
	private int height = 0;

	/**
	 * A defaultImage of 0 means no placeholder resource, so the view shows transparency instead.
	 */
	private void showPlaceholder() {
		if (defaultImage != 0)
			setImageResource(defaultImage);
		else
			setImageResource(android.R.color.transparent);	
	}

	private void loadImage() {
		if (imageUrl != null) {
			// The callback is registered even when the bitmap is already ready, so the view is
			// told of any later update to this request.
			request = BitmapCache.getBitmap(imageUrl, diam, borderThickness, circleColour, width, height);
			request.addCallback(CachedImageView.this);

			if (!request.loading && request.bitmap != null)
				setImageBitmap(request.bitmap);
			else
				showPlaceholder();
		}
		else
			showPlaceholder();
	}

	private void cancelLoad() {
		if (request != null) {
			request.removeCallback(this);
			request = null;
		}
	}

	/**
	 * Only stores the size; it takes effect at the next loadImage and does not reload on its own.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public CachedImageView(Context context) {
		super(context);
	}

	public CachedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void onBitmapLoaded(CachedBitmap request) {
		// A callback from a cancelled or replaced request fails this identity check and is
		// ignored.
		if (this.request == request) {
			if (request.bitmap != null)
				setImageBitmap(request.bitmap);
			else
				showPlaceholder();
		}
	}

	/**
	 * An empty URL counts as null. A reload happens only when the URL or a drawing option differs
	 * from the current one. Calling again with the same null URL still refreshes the placeholder.
	 */
	public final void load(String url, int diam, int borderThickness, int circleColour) {
		// Ignore empty URLs
		if (url != null && url.length() == 0)
			url = null;

		if (!ApiClient.stringsEqual(imageUrl, url) || this.diam != diam || this.borderThickness != borderThickness || this.circleColour != circleColour) {
			cancelLoad();
			this.imageUrl = url;
			this.diam = diam;
			this.borderThickness = borderThickness;
			this.circleColour = circleColour;
	        loadImage();
		} else if (url == null) {
			showPlaceholder();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reloads after a detach cleared the request, but not when a request is still active.
		if (!isInEditMode() && request == null)
		    loadImage();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (!isInEditMode()) {
			// The image is cleared and the request cancelled, so a detached view keeps no bitmap
			// and gets no callbacks.
			setImageResource(android.R.color.transparent);
			cancelLoad();
		}
		super.onDetachedFromWindow();
	}

	public final void setDiam(int diam) {
		if (this.diam != diam) {
			cancelLoad();
			this.diam = diam;
			loadImage();
		}
	}

	public final void setDefaultImage(int defaultValue) {
		if (this.defaultImage != defaultValue) {
			this.defaultImage = defaultValue;
			// With a URL set, the new default appears only if a later load falls back to the
			// placeholder.
			if (imageUrl == null)
				showPlaceholder();
		}
	}

	public final void setBorderThickness(int borderThickness) {
		if (this.borderThickness != borderThickness) {
			cancelLoad();
			this.borderThickness = borderThickness;
			loadImage();
		}
	}

	public final void setCircleColour(int circleColour) {
		if (this.circleColour != circleColour) {
			cancelLoad();
			this.circleColour = circleColour;
			loadImage();
		}
	}

	public final void setCachedImage(String imageUrl) {
		load(imageUrl, diam, borderThickness, circleColour);
	}

}
