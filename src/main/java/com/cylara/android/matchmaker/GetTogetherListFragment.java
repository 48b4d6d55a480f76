/*
 * Base fragment for one tab of get-togethers inside a GetTogethersFragment. Subclasses override
 * getTogethers to choose which of the parent's lists to show; the base returns null, which gives
 * an empty list. The fragment refreshes by rebuilding its adapter, forwards pull-to-refresh to the
 * parent's reload, and on a tap opens ActGetTogether with data looked up from the parent and
 * ActMain.
 */
package com.cylara.android.matchmaker;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class GetTogetherListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Pixel sizes computed in onCreate and read by GetTogetherListAdapter for logo borders.
     */
    int borderWidth, logoHeight;

    /**
     * Returns null here; each subclass returns its own list.
     */
    protected ArrayList<GetTogether> getTogethers() {
        return null;
    }

    public final void updateList()
    {
        View v = getView();
        if (v != null) {

            ((ListView) v.findViewById(R.id.list)).setAdapter(new GetTogetherListAdapter(this));

            GetTogethersFragment parentFragment = (GetTogethersFragment) getParentFragment();
            ArrayList<GetTogether> list = getTogethers();
            // The "no meetups" notice shows only when the parent is not loading and the list is
            // null or empty, so it does not show while data is still arriving.
            v.findViewById(R.id.nomeetups).setVisibility((!parentFragment.loading && (list==null || list.size()<=0)) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 3.5 dp to pixels and rounds. At density 2.0, for example, this gives 7 px.
        borderWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, getResources().getDisplayMetrics()));
        logoHeight = getResources().getDimensionPixelSize(R.dimen.listmatch_logoh);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgfrggettogethers, container, false);

        ((ListView) rootView.findViewById(R.id.list)).setOnItemClickListener(this);
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        // All four colours are transparent. Together with the transparent
        // background, the pull-to-refresh spinner is never visible.
        swipeLayout.setColorSchemeColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        swipeLayout.setProgressBackgroundColor(android.R.color.transparent);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActMain actMain = (ActMain) getActivity();
        GetTogethersFragment parentFragment = (GetTogethersFragment) getParentFragment();
        // The item comes through the adapter's getItem, which reads this subclass's list.
        GetTogether getTogether = (GetTogether) parent.getAdapter().getItem(position);
        // The venue list from collectVenues goes along, and the last argument is passed as null.
        ActGetTogether.launch(getActivity(), getTogether, actMain.teams,
                Match.findById(parentFragment.matches, getTogether.matchId), parentFragment.users, parentFragment.attendances,
                Venue.findById(parentFragment.venues, getTogether.venueId), actMain.collectVenues(), null);
    }

    @Override
    public void onRefresh() {
        View rootView = getView();
        if (rootView != null) {
            ((SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh)).setRefreshing(false);
        }
        GetTogethersFragment parentFragment = (GetTogethersFragment) getParentFragment();
        parentFragment.reload();
    }

}
