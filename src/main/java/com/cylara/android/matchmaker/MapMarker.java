package com.cylara.android.matchmaker;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.a.b_2;

/**
 * Map item for one user, positioned at that user's coordinates.
 */
public final class MapMarker implements b_2, BitmapCallback
{
	public int batch;
	public User user;
	public char clusterType;
	public CachedBitmap avatar;
	public MapFragment host;

	@Override
	public final LatLng a()
	{
		return new LatLng(user.latitude, user.longitude);
	}

	@Override
	public final int hashCode()
	{
		// Equal users hash equally, whatever their batch or cluster type.
		return user.id;
	}

	@Override
	public final void onBitmapLoaded(CachedBitmap bitmap)
	{
		// A loaded bitmap is ignored unless it is still this marker's current avatar.
		if (avatar == bitmap)
		{
			host.addToCluster(this);
		}
	}
}
