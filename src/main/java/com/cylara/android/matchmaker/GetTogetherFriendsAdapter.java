/*
 * Supplies the list rows for the attendees of the get-together held by the host ActGetTogether.
 * The activity's attendances list sets the row count and order, and each row's user is found by
 * the attendance's user id in the activity's users list. Rows are inflated once with a placeholder
 * avatar and refilled on reuse.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

final class GetTogetherFriendsAdapter extends BaseAdapter implements ListAdapter {

    final GetTogetherFriendsFragment fragment;

    GetTogetherFriendsAdapter(GetTogetherFriendsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        ActGetTogether actGetTogether = (ActGetTogether) fragment.getActivity();
        // A null attendances list gives zero rows.
        return actGetTogether.attendances!=null?actGetTogether.attendances.size():0;
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects or stable ids, so callers cannot rely on getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup rootView;
        if (convertView==null) {
            rootView = (ViewGroup) fragment.inflater.inflate(R.layout.listfrgfriend, parent, false);
            CachedImageView pic = ((CachedImageView)rootView.findViewById(R.id.pic));
            pic.setDefaultImage(R.drawable.icon_person);
            pic.setDiam(-1);
        }
        else {
            rootView=(ViewGroup) convertView;
        }

        // update
        ActGetTogether actGetTogether = (ActGetTogether) fragment.getActivity();
        Attendance attendance = actGetTogether.attendances.get(position);
        // The row's user is matched by attendance.userId, not by position in the users list.
        User user = User.findById(actGetTogether.users,attendance.userId);
        ((TextView) rootView.findViewById(R.id.name)).setText(user.getDisplayName(fragment.getActivity(), null));
        ((CachedImageView) rootView.findViewById(R.id.pic)).setCachedImage(user.getAvatarUrl());
        // The attending marker shows only for attendances flagged attending, and is hidden again
        // on recycled rows.
        rootView.findViewById(R.id.attending).setVisibility(attendance!=null && attendance.attending ?View.VISIBLE:View.GONE);
        return rootView;
    }
}
