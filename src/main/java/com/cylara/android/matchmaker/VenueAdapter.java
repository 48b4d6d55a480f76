/*
 * Adapts the ActGetTogether activity's venueOptions to list rows, read live through the fragment
 * on each call. Ids of 0 or above show the venue's own name and address; ids -1 and -2 show
 * formatted strings for a private or a new public venue, with the venue name filled into the name
 * string.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

final class VenueAdapter extends BaseAdapter implements ListAdapter
{
	final PickVenueFragment fragment;
	
	@Override
	public final int getCount()
	{
		ActGetTogether activity = (ActGetTogether) fragment.getActivity();
		// A null options list counts as empty.
		return activity.venueOptions != null ? activity.venueOptions.size() : 0;
	}

	@Override
	public final Object getItem(int position)
	{
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public final View getView(int position, View v, ViewGroup parent)
	{
		if (v == null || !(v instanceof TextView))
			v = fragment.inflater.inflate(R.layout.listvenue, parent, false);
		
		Venue venue = ((ActGetTogether) fragment.getActivity()).venueOptions.get(position);
		
		// A negative id other than -1 or -2 matches no branch and sets no text on the row.
		if (venue.id >= 0)
		{
			((TextView)v.findViewById(R.id.name)).setText(venue.name);
			((TextView)v.findViewById(R.id.address)).setText(venue.address);
		}
		else if (venue.id == -1 || venue.id == -2)
		{
			// Id -1 picks the private name and address strings, -2 the public pair; for example, a
			// name typed by the user fills the format placeholder of the chosen name string.
			int nameRes = venue.id == -1 ? R.string.PrivateVenueName : R.string.PublicVenueName;
			int addressRes = venue.id == -1 ? R.string.PrivateVenueAddress : R.string.PublicVenueAddress;
			((TextView)v.findViewById(R.id.name)).setText(String.format(fragment.getString(nameRes), venue.name));
			((TextView)v.findViewById(R.id.address)).setText(fragment.getString(addressRes));
		}
		
		return v;
	}

	VenueAdapter(PickVenueFragment fragment)
	{
		this.fragment = fragment;
	}
}
