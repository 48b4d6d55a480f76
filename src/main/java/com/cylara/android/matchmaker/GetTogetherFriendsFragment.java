/*
 * Shows the friends invited to one get-together and lets the signed-in user toggle their own
 * attendance and invite more friends. All data lives in the host ActGetTogether. refreshView
 * rebuilds the adapter and visibilities from that data and must be called again after the data
 * changes. Picked friends come back through onActivityResult, become new Attendance JSON objects
 * for users not yet listed, and are handed to the activity's save.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTogetherFriendsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreate and used by GetTogetherFriendsAdapter to inflate rows.
     */
    LayoutInflater inflater;

    /**
     * Does nothing when the view does not exist yet or is gone.
     */
    public final void refreshView() {
        View rootView = getView();
        if (rootView != null) {
            ActGetTogether actGetTogether = (ActGetTogether) getActivity();
            ((ListView)rootView.findViewById(R.id.list)).setAdapter(new GetTogetherFriendsAdapter(this));
            // The "no friends" notice follows the users list, not attendances.
            rootView.findViewById(R.id.nofriends).setVisibility(actGetTogether.users!=null && actGetTogether.users.size()>0?View.GONE:View.VISIBLE);
            // The attendance controls appear only when myAttendance exists. INVISIBLE keeps their
            // space in the layout.
            if (actGetTogether.myAttendance!=null) {
                rootView.findViewById(R.id.attendingblock).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.attendingtext).setVisibility(actGetTogether.myAttendance!=null&&actGetTogether.myAttendance.attending?View.VISIBLE:View.GONE);
                ((CheckBox) rootView.findViewById(R.id.attendingcheck)).setChecked(actGetTogether.myAttendance!=null&&actGetTogether.myAttendance.attending);
            }
            else {
                rootView.findViewById(R.id.attendingblock).setVisibility(View.INVISIBLE);
            }

            ((CachedImageView)rootView.findViewById(R.id.pic)).setCachedImage(actGetTogether.currentUser!=null?actGetTogether.currentUser.getAvatarUrl():null);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only request code 8 is handled; other results are ignored.
            case 8:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        ActGetTogether actGetTogether = (ActGetTogether) getActivity();

                        ArrayList<Integer> userIds = data.getIntegerArrayListExtra("userids");
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i<userIds.size(); i++) {
                            int id = userIds.get(i);
                            // An id counts as missing unless an attendance already exists for it.
                            // When getTogether is null, no check runs and every picked id counts
                            // as missing. Example: picked ids 4 and 7 with an attendance for user
                            // 7 already present gives one new entry, for user 4.
                            boolean missing = true;
                            if (actGetTogether.getTogether != null) {
                                for (int ii = 0; ii<actGetTogether.attendances.size(); ii++) {
                                    if (actGetTogether.attendances.get(ii).userId == id) {
                                        missing = false;
                                        break;
                                    }
                                }
                            }
                            if (missing) {
                                Attendance attendance = new Attendance();
                                attendance.userId = id;
                                attendance.attending = true;
                                attendance.notificationEnabled = true;
                                // New invitees start as attending with notifications enabled.
                                jsonArray.put(attendance.toJson());
                            }
                        }
                        // Save is skipped when every picked user was already listed.
                        if (jsonArray.length() > 0) {
                            actGetTogether.save(jsonArray);
                        }
                    }
                    catch (JSONException e) {
                        // On a JSON failure nothing is saved.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite: {
                ActGetTogether actGetTogether = (ActGetTogether) getActivity();
                // The ids of users already shown go to the picker as current users.
                ArrayList<Integer> existingUserIds = new ArrayList<>();
                if (actGetTogether.users!=null) {
                    for (int i = 0; i<actGetTogether.users.size(); i++) {
                        existingUserIds.add(actGetTogether.users.get(i).id);
                    }
                }
                // The extra query string restricts the picker to friends.
                ActFriends.startWithCurrentUsers(this, existingUserIds, "&q[is_friend_eq]=1");
            }
            break;

            case R.id.attendingcheck:
                View rootView = getView();
                ActGetTogether actGetTogether = (ActGetTogether) getActivity();
                // The checkbox is only reachable when myAttendance exists (see refreshView), so
                // its state is copied there before saving.
                actGetTogether.myAttendance.attending = ((CheckBox)rootView.findViewById(R.id.attendingcheck)).isChecked();
                rootView.findViewById(R.id.attendingtext).setVisibility(actGetTogether.myAttendance.attending?View.VISIBLE:View.GONE);
                actGetTogether.saveMyAttendance();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the adapter, which inflates rows outside onCreateView.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frginvitefriends, container, false);
        rootView.findViewById(R.id.invite).setOnClickListener(this);
        // Both views route to onClick, which tells them apart by id.
        rootView.findViewById(R.id.attendingcheck).setOnClickListener(this);
        CachedImageView me = ((CachedImageView)rootView.findViewById(R.id.pic));
        me.setDefaultImage(R.drawable.icon_person);
        me.setDiam(-1);
        return rootView;
    }

}
