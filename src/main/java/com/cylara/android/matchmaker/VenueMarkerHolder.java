/*
 * Bundles a Venue, a field of type d and an int batch.
 */
package com.cylara.android.matchmaker;

/**
 * Plain holder with public fields and no behaviour of its own.
 */
public final class VenueMarkerHolder {
	public Venue venue;
	public com.google.android.gms.maps.model.d marker;
	public int batch;
}
