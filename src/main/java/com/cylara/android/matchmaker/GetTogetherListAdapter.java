/*
 * Builds the rows for a list of get-togethers supplied by a GetTogetherListFragment subclass.
 * Matches, users and venues come from its parent GetTogethersFragment, and teams come from
 * ActMain. Each row shows the match's two teams, channels, date and time, one avatar per slot in
 * userViewIds, and a line counting extra attendees and naming the venue. Logos of the signed-in
 * user's primary or secondary team get a highlight border.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class GetTogetherListAdapter extends BaseAdapter implements ListAdapter {

    final GetTogetherListFragment fragment;

    /**
     * The team ids are captured at construction and are 0 when no user is stored. updateList
     * builds a new adapter each time, so they follow user changes.
     */
    private int userTeamId, userSecondTeamId, highlightColor;

    public GetTogetherListAdapter(GetTogetherListFragment fragment) {
        this.fragment = fragment;
        User currentUser = MyApplication.instance.prefs.user;
        this.userTeamId = currentUser!=null?currentUser.primaryTeamId:0;
        this.userSecondTeamId = currentUser!=null?currentUser.secondaryTeamId:0;
        highlightColor = fragment.getResources().getColor(R.color.yellow);
    }

    @Override
    public final int getCount() {
        ArrayList<GetTogether> list = fragment.getTogethers();
        // A null list gives zero rows.
        return list!=null?list.size():0;
    }

    @Override
    public final Object getItem(int position) {
        return fragment.getTogethers().get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        GetTogethersFragment parentFragment = ((GetTogethersFragment)fragment.getParentFragment());
        ActMain actMain = (ActMain) fragment.getActivity();
        ViewGroup rootView;
        if (convertView==null) {
            // Rows are inflated with the parent fragment's inflater.
            rootView = (ViewGroup) parentFragment.inflater.inflate(R.layout.listfrggettogethers, parent, false);
            ((CachedImageView)rootView.findViewById(R.id.team1pic)).setDefaultImage(R.drawable.icon_team_placeholder);
            ((CachedImageView)rootView.findViewById(R.id.team2pic)).setDefaultImage(R.drawable.icon_team_placeholder);
            // The avatar slots are configured once, when the row is first inflated.
            for (int resId : GetTogethersFragment.userViewIds) {
                CachedImageView userView = (CachedImageView) rootView.findViewById(resId);
                userView.setDiam(-1);
                userView.setDefaultImage(R.drawable.icon_person);
            }
        }
        else {
            rootView=(ViewGroup) convertView;
        }

        // update
        GetTogether getTogether = fragment.getTogethers().get(position);
        // The match may not be found. Every field that depends on it then falls back to empty text
        // or a transparent image.
        Match match = Match.findById(parentFragment.matches, getTogether.matchId);
        // Without a match, the team lookups use id 0.
        Team team1 = Team.findById(actMain.teams, match!=null?match.homeTeamId:0);
        Team team2 = Team.findById(actMain.teams, match!=null?match.awayTeamId:0);

        ((ImageView) rootView.findViewById(R.id.channel)).setImageResource(match!=null?match.getChannelResource(actMain):android.R.color.transparent);
        ((ImageView) rootView.findViewById(R.id.simulcast_channel)).setImageResource(match!=null?match.getSimulcastResource(actMain):android.R.color.transparent);

        ((TextView) rootView.findViewById(R.id.team1name)).setText(team1!=null?team1.name:"");
        ((TextView) rootView.findViewById(R.id.team2name)).setText(team2!=null?team2.name:"");

        // The highlight is the yellow colour when team1 is either of the user's teams, else 0. A
        // nonzero highlight also passes logoHeight, otherwise 0. Example: userTeamId 12 and
        // team1.id 12 gives yellow and logoHeight.
        int highlight = team1!=null && (team1.id==userTeamId || team1.id==userSecondTeamId) ? highlightColor :0;
        ((CachedImageView) rootView.findViewById(R.id.team1pic)).load(team1!=null?team1.logoUrlX2:null, highlight!=0 ? fragment.logoHeight:0,
                fragment.borderWidth, highlight);

        highlight = team2!=null && (team2.id==userTeamId || team2.id==userSecondTeamId) ? highlightColor:0;
        ((CachedImageView) rootView.findViewById(R.id.team2pic)).load(team2!=null?team2.logoUrlX2:null, highlight!=0 ? fragment.logoHeight:0,
                fragment.borderWidth, highlight);

        ((TextView) rootView.findViewById(R.id.date)).setText(match!=null?ApiClient.formatDayDate(match.gameStart):"");
        ((TextView) rootView.findViewById(R.id.time)).setText(match!=null?ApiClient.formatTime(match.gameStart):"");

        for (int i = 0; i<GetTogethersFragment.userViewIds.length; i++) {
            CachedImageView userView = (CachedImageView) rootView.findViewById(GetTogethersFragment.userViewIds[i]);
            // Slots past the end of userIds get null and are hidden. This matters for recycled
            // rows that still show older avatars.
            User user = i<getTogether.userIds.length ? User.findById(parentFragment.users, getTogether.userIds[i]) : null;
            userView.setVisibility(user!=null ? View.VISIBLE:View.GONE);
            if (user!=null) userView.setCachedImage(user.getAvatarUrl());
        }

        // A venueId of 0 or less means no venue.
        Venue venue = getTogether.venueId>0 ? Venue.findById(parentFragment.venues,getTogether.venueId) : null;
        String extra;
        // The extra count is attendees minus slots. With 6 attendees and 4 slots, for example, the
        // text shows 2, with the venue name added when one is known.
        if (getTogether.userIds.length>GetTogethersFragment.userViewIds.length) {
            extra = venue!=null ? String.format(fragment.getString(R.string.plusCntAtVenue), getTogether.userIds.length - GetTogethersFragment.userViewIds.length, venue.name) :
                    String.format(fragment.getString(R.string.plusCnt), getTogether.userIds.length - GetTogethersFragment.userViewIds.length);
        }
        else if (venue!=null) {
            extra = String.format(fragment.getString(R.string.AtVenue), venue.name);
        }
        else {
            // The empty text clears any line left on a recycled row.
            extra = "";
        }
        ((TextView) rootView.findViewById(R.id.frendplusvenu)).setText(extra);

        return rootView;
    }
}
