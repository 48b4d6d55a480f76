/*
 * Lets the user pick the venue for the get-together being edited in ActGetTogether, which holds
 * the state this fragment reads and writes: venue, venueOptions, searchText and getTogether.
 * refreshView picks one of three states: the chosen venue with its details, the searchable venue
 * list for the owner, or a no-venue note for anyone else. Typing in the list's search header
 * forwards the text to the activity's search, and VenueAdapter reads the results from
 * venueOptions. Picking a row sets the venue, asks for a privacy confirmation, or opens
 * ActNewVenue, whose result comes back in onActivityResult under request code 9.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;

public class PickVenueFragment extends Fragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener
{
	LayoutInflater inflater;
	private ViewGroup searchHeader;
	private VenueAdapter venueAdapter;
	
	/**
	 * Clears the search box and the activity's search, reports the "pickplace" tab to the
	 * activity, hides the cancel button and moves focus to the list.
	 */
	private void resetSearch()
	{
		((EditText)searchHeader.findViewById(R.id.edittext)).setText("");
		((ActGetTogether)getActivity()).search("");
		((ActGetTogether)getActivity()).onTabChanged("pickplace");

		searchHeader.findViewById(R.id.cancel).setVisibility(View.GONE);
		
		View v = getView();
		if (v != null)
			v.findViewById(R.id.list).requestFocus();
	}
	
	public final void refreshView()
	{
		View v = getView();
		
		if (v != null)
		{
			ActGetTogether activity = (ActGetTogether) getActivity();
			// With no get-together yet the user is creating one and counts as owner, and
			// prefs.user is not read; otherwise the user is owner only when the creator id equals
			// the signed-in user's id.
			boolean amOwner = activity.getTogether == null || activity.getTogether.creatorId == MyApplication.instance.prefs.user.id; 
			
			if (activity.venue != null)
			{
				v.findViewById(R.id.place).setVisibility(View.VISIBLE);
				v.findViewById(R.id.list).setVisibility(View.GONE);
				v.findViewById(R.id.novenue).setVisibility(View.GONE);
				
				((TextView)v.findViewById(R.id.name)).setText(activity.venue.name);
				((TextView)v.findViewById(R.id.address)).setText(activity.venue.address);
				// The popularity block shows only for a rating above 1; INVISIBLE instead of GONE
				// keeps its space in the layout.
				if (activity.venue.rating > 1)
				{
					v.findViewById(R.id.popularblock).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.popular)).setText(getString(activity.venue.getLabelResource()));
					((ImageView)v.findViewById(R.id.popularpic)).setImageResource(activity.venue.getIconResource());
				}
				else
					v.findViewById(R.id.popularblock).setVisibility(View.INVISIBLE);
			}
			else if (amOwner)
			{
				v.findViewById(R.id.place).setVisibility(View.GONE);
				v.findViewById(R.id.list).setVisibility(View.VISIBLE);
				v.findViewById(R.id.novenue).setVisibility(View.GONE);
				
				showVenueList();
			}
			else
			{
				v.findViewById(R.id.place).setVisibility(View.GONE);
				v.findViewById(R.id.list).setVisibility(View.GONE);
				v.findViewById(R.id.novenue).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable editable)
	{
		((ActGetTogether)getActivity()).search(editable.toString());
	}

	public final void showVenueList()
	{
		View v = getView();
		// Skipped once a venue is chosen, because the list is hidden in that state.
		if (v != null && ((ActGetTogether)getActivity()).venue == null)
		{
			// The adapter is created once and reads venueOptions live from the activity, so later
			// calls only need to notify it of changes.
			if (venueAdapter == null)
				venueAdapter = new VenueAdapter(this);
			else
				venueAdapter.notifyDataSetChanged();
			
			ListView list = (ListView) v.findViewById(R.id.list);
			// The adapter is attached only on the first call; later refreshes rely on the notify
			// above.
			if (list.getAdapter() == null)
				list.setAdapter(venueAdapter);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{ }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		refreshView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 9 is the request code onItemClick uses when it opens ActNewVenue.
			case 9:
				if (resultCode == Activity.RESULT_OK)
				{
					// The new venue is stored, marked changed and saved with no JSON array, then
					// the view switches to the venue details.
					Venue venue = (Venue) data.getParcelableExtra("venue");
					ActGetTogether activity = (ActGetTogether) getActivity();
					activity.venue = venue;
					activity.changed = true;
					activity.save((JSONArray) null);
					refreshView();
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.name:
			case R.id.address:
				ActGetTogether activity = (ActGetTogether) getActivity();
				if (activity.venue != null)
					ApiClient.openMap(activity, activity.venue);
				break;
				
			case R.id.seewhat:
				activity = (ActGetTogether) getActivity();
				Intent intent = new Intent(activity, ActCheckins.class);
				intent.putExtra("place", activity.venue);
				startActivity(intent);
				break;
				
			case R.id.cancel:
				resetSearch();
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept for VenueAdapter, which inflates its rows with it.
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ActGetTogether parent = (ActGetTogether) getActivity();

		View v = inflater.inflate(R.layout.frgpickvenue, container, false);

		v.findViewById(R.id.seewhat).setOnClickListener(this);
		v.findViewById(R.id.name).setOnClickListener(this);
		v.findViewById(R.id.address).setOnClickListener(this);

		ListView list = (ListView) v.findViewById(R.id.list);
		
		searchHeader = (ViewGroup) inflater.inflate(R.layout.listsearch, list, false);
		searchHeader.findViewById(R.id.cancel).setOnClickListener(this);

		EditText edittext = (EditText) searchHeader.findViewById(R.id.edittext);
		edittext.addTextChangedListener(this);
		edittext.setOnFocusChangeListener(this);
		// Restoring the activity's search text lets the query survive the view being rebuilt; the
		// cursor goes to the end and cancel shows only when the text is not empty.
		edittext.setText(parent.searchText);
		edittext.setSelection(parent.searchText.length(), parent.searchText.length());
		searchHeader.findViewById(R.id.cancel).setVisibility(parent.searchText.length() == 0 ? View.GONE : View.VISIBLE);

		list.setOnItemClickListener(this);
		// The search header becomes list position 0, which shifts every venue row down by one in
		// onItemClick.
		list.addHeaderView(searchHeader);

		v.findViewById(R.id.beer).setVisibility(View.GONE);
            
		return v;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		switch (v.getId())
		{
			case R.id.edittext:
				ActGetTogether activity = (ActGetTogether) getActivity();
				// Focusing the search box shows cancel and hides the activity's match,
				// notification and private views; losing focus changes nothing here.
				if (v.hasFocus())
				{
					searchHeader.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
					activity.findViewById(R.id.matchblock).setVisibility(View.GONE);
					activity.findViewById(R.id.notifications).setVisibility(View.GONE);
					activity.findViewById(R.id.private_).setVisibility(View.GONE);
				}
				break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// Position 0 is the search header and is ignored; venue rows use position - 1, so row 3
		// selects venueOptions.get(2).
		if (position > 0)
		{
			resetSearch();
			final ActGetTogether activity = (ActGetTogether) getActivity();
			final Venue venue = activity.venueOptions.get(position - 1);
			// A positive id is an existing venue and 0 a place from the places search, sent with
			// its place_id. -1 is a private venue entered by the user. -2 creates a new public venue.
			if (venue.id >= 0)
			{
				activity.venue = venue;
				activity.save((JSONArray) null);
			}
			else if (venue.id == -1)
			{
				// A private venue is stored only after the user accepts the privacy notice; cancel
				// leaves the activity unchanged.
				new AlertDialog.Builder(getActivity(), R.style.MyDialog)
				.setTitle(R.string.PrivacyNotice)
				.setMessage(R.string.Thistextwillbeheldinourdatabaseetc)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						activity.venue = venue;
						// The id goes from -1 to 0 on the same object held in venueOptions.
						activity.venue.id = 0;
						activity.changed = true;
						activity.save((JSONArray) null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
			}
			else if (venue.id == -2)
			{
				Intent intent = new Intent(activity, ActNewVenue.class);
				intent.putExtra("venueName", venue.name);
				// The created venue comes back in onActivityResult under this same code.
				startActivityForResult(intent, 9);
			}
			// For the dialog and new-venue cases no venue is set yet, so the list stays visible
			// until the user confirms or returns.
			refreshView();
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{ }

}
