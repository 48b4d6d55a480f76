/*
 * Fills list rows from the owner fragment's match list, reading the matches, teams, inflater and
 * logo sizes from FrgMatches on every call. Each row shows both teams' names and logos, the
 * channel images and the start date and time. A team the current user follows as primary or
 * secondary gets the highlight colour and turns on the row's star. The followed team ids are read
 * once at construction, so a later change of user is not seen by this adapter.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

final class MatchesAdapter extends BaseAdapter implements ListAdapter {
    final FrgMatches owner;
    private int userTeamOneId;
    private int userTeamTwoId;
    private int highlightColor;

    public MatchesAdapter(FrgMatches owner) {
        this.owner = owner;
        final User currentUser = MyApplication.instance.prefs.user;
        // With no current user both ids are 0.
        this.userTeamOneId = currentUser != null ? currentUser.primaryTeamId : 0;
        this.userTeamTwoId = currentUser != null ? currentUser.secondaryTeamId : 0;
        this.highlightColor = owner.getResources().getColor(R.color.yellow);
    }

    @Override
    public final int getCount() {
        return this.owner.matches != null ? this.owner.matches.size() : 0;
    }

    @Override
    public final Object getItem (int pos) {
        return this.owner.matches.get(pos);
    }

    @Override
    public final long getItemId (int pos) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        ViewGroup view;
        // Default logos are set only on a fresh inflation; a recycled row keeps the defaults from
        // its first setup.
        if (convertView == null) {
            view = (ViewGroup) this.owner.inflater.inflate(R.layout.listmatch, parent, false);
            ((CachedImageView) view.findViewById(R.id.team1pic)).setDefaultImage(R.drawable.icon_team_placeholder);
            ((CachedImageView) view.findViewById(R.id.team2pic)).setDefaultImage(R.drawable.icon_team_placeholder);
        }
        else {
            view = (ViewGroup) convertView;
        }

        final Match match = this.owner.matches.get(pos);
        // When a team is not found, its name shows empty and its logo loads with a null URL.
        Team home = Team.findById(this.owner.teams, match.homeTeamId);
        Team away = Team.findById(this.owner.teams, match.awayTeamId);

        ((ImageView) view.findViewById(R.id.channel)).setImageResource(match.getChannelResource(this.owner.getActivity()));
        ((ImageView) view.findViewById(R.id.simulcast_channel)).setImageResource(match.getSimulcastResource(this.owner.getActivity()));

        ((TextView) view.findViewById(R.id.team1name)).setText(home != null ? home.name : "");
        ((TextView) view.findViewById(R.id.team2name)).setText(away != null ? away.name : "");

        // Highlight the teams the current user follows.
        final int homeHighlight = home != null && (home.id == this.userTeamOneId || home.id == this.userTeamTwoId)
                ? this.highlightColor : 0;
        ((CachedImageView) view.findViewById(R.id.team1pic)).load(home != null ? home.logoUrlX2 : null, homeHighlight == 0 ? 0 : this.owner.logoHeight, this.owner.padding, homeHighlight);

        // A highlight of 0 means the team is not followed, and the logo then loads with height 0
        // instead of the owner's logo height.
        final int awayHighlight = away != null && (away.id == this.userTeamOneId || away.id == this.userTeamTwoId)
                ? this.highlightColor : 0;
        ((CachedImageView) view.findViewById(R.id.team2pic)).load(away != null ? away.logoUrlX2 : null, awayHighlight == 0 ? 0 : this.owner.logoHeight, this.owner.padding, awayHighlight);

        ((TextView) view.findViewById(R.id.date)).setText(ApiClient.formatDayDate(match.gameStart));
        ((TextView) view.findViewById(R.id.time)).setText(ApiClient.formatTime(match.gameStart));

        // The star shows when either team is followed.
        view.findViewById(R.id.star).setVisibility(homeHighlight == 0 && awayHighlight == 0 ? View.GONE : View.VISIBLE);

        return view;
    }
}
